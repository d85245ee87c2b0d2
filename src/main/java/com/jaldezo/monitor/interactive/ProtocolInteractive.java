/*
 * Talks to an account-and-device web service. Each public operation builds a JSON request, passes
 * it through ProtocolUtil's encoder, posts it to one endpoint, decodes the reply and returns its
 * integer "re" field as the result code, with -1 for any failure caught along the way. The
 * endpoint fields are built by init from the app's base URL, so init must run before any request
 * method; only the version check uses its own address and key. Successful login, add, edit, delete
 * and global-show calls replace or update lists held in BaseApp.mBeanCollections. The single
 * instance is also GlnkClient's device status listener: it updates the matching device in the
 * shared list and posts DeviceStatus events on EventBus.
 */
package com.jaldezo.monitor.interactive;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.interactive.update.UpDateApkPresenter;
import com.jaldezo.monitor.util.LogUtil;

import de.greenrobot.event.EventBus;

import glnk.client.GlnkClient;
import glnk.io.OnDeviceStatusChangedListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Used as a lazily created singleton. It becomes GlnkClient's status listener inside login, so
 * onChanged calls can only arrive after a login attempt has got past parsing the favorites list.
 */
public class ProtocolInteractive implements OnDeviceStatusChangedListener{

    /*http*/
    private static final String CHECK_VERSION_URL         = System.getProperty("avseye.checkVersionUrl", "http://version.camvendor.example/get_version.php");

    /**
     * Base address copied from the app by init. Every endpoint field below is null until init has
     * run, and each request method reads its endpoint field at call time.
     */
    public static String SERVER_BASE;
    private static String REGISTER_URL;
    private static String LOGIN_URL;
    private static String ADD_DEV_URL;
    private static String EDIT_DEV_URL;
    private static String DEL_DEV_URL;
    private static String GLOBAL_SHOW_URL;
    private static String EDIT_USER_URL;
    private static String GET_PWD_FROM_EMAIL_URL;
    private static String GET_PWD_FROM_PHONE_URL;
    private static String ADD_FAVORITE_URL;
    private static String DEL_FAVORITE_URL;
    private static String EXIT_URL;
    private static String CANCEL_AFTER_FIRST_LOGIN_URL;
    private static String CHECK_USER_ONLINE_URL;
    private static String GET_VALIDATE_CODE_URL;
    private static String ALARM_SETTING_URL;
    private static String GET_SECURITY_QUESTION;
    private static String GET_SECURITY_QUESTION_ANSWER;
    private static String EDIT_SECURITY_QUESTION;
    /**
     * Sent as the token field by the login and register overloads that build their own beans. It
     * is public and not final, so other code can replace it before those calls.
     */
    public static String PUSH_TOKEN ="com.cmcc.nettest20150701";
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static ProtocolInteractive instance = null;
    /**
     * Set by setContext and by the two-argument login. The one-argument login passes this field
     * on, so it stays null there unless setContext ran first.
     */
    private Context context;

    /**
     * Builds each endpoint by appending a fixed script path to app.getUserURl(). For example, a
     * base B gives LOGIN_URL = B + "/sign.php" and DEL_DEV_URL = B + "/devdel.php". Calling init
     * again with a new base rebuilds every endpoint, and later requests use the new values.
     */
    public static void init(BaseApp app) {
        SERVER_BASE = app.getUserURl();
        REGISTER_URL = SERVER_BASE+"/reg.php";
        LOGIN_URL = SERVER_BASE+"/sign.php";
        ADD_DEV_URL = SERVER_BASE+"/devadd.php";
        EDIT_DEV_URL = SERVER_BASE+"/devedit.php";
        DEL_DEV_URL = SERVER_BASE+"/devdel.php";
        GLOBAL_SHOW_URL = SERVER_BASE+"/vlist.php";
        EDIT_USER_URL = SERVER_BASE+"/uinfoedit.php";
        GET_PWD_FROM_EMAIL_URL = SERVER_BASE+"/getpwd_e.php";
        GET_PWD_FROM_PHONE_URL = SERVER_BASE+"/getpwd_m.php";
        ADD_FAVORITE_URL = SERVER_BASE+"/collection.php";
        DEL_FAVORITE_URL = SERVER_BASE+"/colldel.php";
        EXIT_URL = SERVER_BASE+"/quit.php";
        CANCEL_AFTER_FIRST_LOGIN_URL = SERVER_BASE+"/cancel.php";
        CHECK_USER_ONLINE_URL = SERVER_BASE+"/useronline.php";
        GET_VALIDATE_CODE_URL = SERVER_BASE+"/getcode.php";
        ALARM_SETTING_URL = SERVER_BASE+"/setpush.php";
        GET_SECURITY_QUESTION=SERVER_BASE+"/getSecurityQu.php";
        GET_SECURITY_QUESTION_ANSWER=SERVER_BASE+"/getpwd_security.php";
        EDIT_SECURITY_QUESTION=SERVER_BASE+"/editSecurity.php";
    }

    /**
     * EventBus payload posted by onChanged. It carries the device's gid and the raw status integer
     * exactly as the listener received them.
     */
    public static class DeviceStatus{
        public String gid;
        public int status;

        public DeviceStatus(String gid, int status) {
            this.gid = gid;
            this.status = status;
        }
    }
    /**
     * EventBus payload posted with true, and only after a login whose result code is 1 or 5.
     */
    public static class LBSAddressSet{
        public boolean status;

        public LBSAddressSet(boolean status) {
            this.status = status;
        }
    }

    /**
     * Not locked, so the first calls must come from one thread to be sure of a single instance.
     */
    public static ProtocolInteractive getInstance() {
        if(instance == null) {
            instance = new ProtocolInteractive();
        }
        return instance;
    }


    public void setContext(Context context){
        this.context  = context;
    }

    /**
     * Fills a login bean from the system properties avseye.account and avseye.password, with fixed
     * language, platform type, flag and GPS values. stoken is the account followed by random, so
     * account "u1" and random "42" give "u142". If the account property is unset, ua is null and
     * stoken begins with the text "null".
     */
    public int login(String random) {
        BeanCollections.LoginBean beanLogin = new BeanCollections.LoginBean();
        beanLogin.plang = "1";
        beanLogin.ua = System.getProperty("avseye.account");
        beanLogin.up = System.getProperty("avseye.password");
        beanLogin.token = PUSH_TOKEN;
        beanLogin.ptype="3";
        beanLogin.stoken=beanLogin.ua+random;
        beanLogin.ugps="39.123001,116.000312";
        beanLogin.flag="1";
        return login(beanLogin,context);
    }

    /**
     * Builds a register bean from the same system properties and the push token, then delegates to
     * the bean overload.
     */
    public int register(){
        BeanCollections.RegisterBean beanRegister=new BeanCollections.RegisterBean();
        beanRegister.plang = "1";
        beanRegister.ua = System.getProperty("avseye.account");
        beanRegister.up = System.getProperty("avseye.password");
        beanRegister.token = PUSH_TOKEN;
        beanRegister.ptype="3";
        return register(beanRegister);
    }

    /**
     * Has no try/catch, unlike the other request methods. A network error, an undecodable reply or
     * a missing "re" field reaches the caller as an exception instead of -1. The -1 starting value
     * is always overwritten when the method returns normally.
     */
    public int register(BeanCollections.RegisterBean beanRegister){
        Gson jsoner=new Gson();
        int result=-1;
        String jsonString=jsoner.toJson(beanRegister);
        jsonString=ProtocolUtil.encoderJson(jsonString);
        LogUtil.d("FreecamPro","baseResult = "+jsonString);
        String registerResult= ProtocolUtil.postOkHttp(REGISTER_URL,jsonString);
        String decoderString=ProtocolUtil.decoderJson(registerResult);
        LogUtil.d("FreecamPro","decoder result = "+decoderString);
        JsonParser jsonParser=new JsonParser();
        JsonObject response=jsonParser.parse(decoderString).getAsJsonObject();
        result=response.get("re").getAsInt();
        return result;
    }

    /**
     * Uses the key-taking encoder and decoder overloads with a local key instead of the default
     * ones. It hands the decoded reply string to the callback without parsing it. There is no
     * exception handling, so the callback runs only when posting and decoding both succeed.
     */
    public void checkVersion(BeanCollections.CheckVersionBean checkVersionBean, UpDateApkPresenter.CheckResultCallBack callBack) {
        String RC4_KEY="<RC4_KEY>";
        Gson jsoner=new Gson();
        String result=jsoner.toJson(checkVersionBean);
        System.out.println("check version json = "+result);
        result=ProtocolUtil.encoderJson(result,RC4_KEY);
        result= ProtocolUtil.postOkHttp(CHECK_VERSION_URL, result);
        result=ProtocolUtil.decoderJson(result,RC4_KEY);
        System.out.println("check version result = "+result);
        callBack.onResult(result);
    }

    /**
     * Parses the favorites (clist) and devices (dlist) into fresh local lists first, and publishes
     * them to BaseApp only when the code is 1 or 5. A failed login therefore leaves the previous
     * lists in place. If "clist" or "dlist" is absent, get returns null and the isJsonArray check
     * throws, which ends in -1.
     */
    public int login(BeanCollections.LoginBean userbean, Context context) {
        int result = -1;
        try {
            setContext(context);
            ArrayList<BeanCollections.FavoriteDeviceBean> newFavoriteList=new ArrayList<>();
            ArrayList<BeanCollections.DeviceBean> newDeviceList=new ArrayList<>();
            Gson jsoner = new Gson();
            String jsonString = jsoner.toJson(userbean);
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(LOGIN_URL, jsonString);
            String jsonResult = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro", "login response = " + jsonResult);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(jsonResult).getAsJsonObject();
            // A clist that is present but not an array, such as JSON null, is skipped and leaves
            // the favorites list empty instead of failing the login.
            if (loginResultobj.get("clist").isJsonArray()) {
                JsonArray clistArray = loginResultobj.get("clist").getAsJsonArray();
                if (clistArray != null) {
                    for (JsonElement jsonElt : clistArray) {
                        BeanCollections.FavoriteDeviceBean favorBean = jsoner.fromJson(jsonElt, BeanCollections.FavoriteDeviceBean.class);
                        newFavoriteList.add(favorBean);
                        System.out.println("favor desc = "+favorBean.description);
                    }
                }
            }
            // Registered on every attempt that reaches this point, whatever code the server
            // returns. Registering again just sets the same listener.
            GlnkClient.getInstance().setOnDeviceStatusChangedListener(this);
            if(loginResultobj.get("dlist").isJsonArray()) {
                JsonArray dlistArray = loginResultobj.get("dlist").getAsJsonArray();
                if (dlistArray != null) {
                    for (JsonElement jsonElt : dlistArray) {
                        BeanCollections.DeviceBean devBean = jsoner.fromJson(jsonElt, BeanCollections.DeviceBean.class);
                        newDeviceList.add(devBean);
                    }
                }
            }
            // The code is read only after both lists are parsed. A malformed element in either
            // list makes the whole call return -1, even when the server reported success.
            result=loginResultobj.get("re").getAsInt();
            // Both 1 and 5 count as success here. The shared lists are replaced outright and each
            // device number is handed to GlnkClient.addGID. Numbers added by earlier logins are
            // not removed here.
            if(result==1||result==5){
                BaseApp.mBeanCollections.dlist=newDeviceList;
                BaseApp.mBeanCollections.clist=newFavoriteList;
                for(BeanCollections.DeviceBean dev:newDeviceList){
                    GlnkClient.getInstance().addGID(dev.devno);
                    System.out.println("dev name = "+dev.devname);
                }
                // Signals listeners that login data is in place; it is posted after the lists and
                // GIDs are set, so subscribers see the new device list.
                EventBus.getDefault().post(new LBSAddressSet(true));
            }
        } catch (Exception e) {
            // Any failure, network or parsing alike, collapses to -1, which callers cannot tell
            // apart from a server code of -1.
            result= -1;
        }
        return result;
    }

    /**
     * Sets the status on every device whose devno equals gid, so duplicate entries all change. The
     * event is posted even when the list is null or nothing matches.
     */
    @Override
    public void onChanged(String gid, int status) {
        if(BaseApp.mBeanCollections.dlist!=null) {
            for (BeanCollections.DeviceBean devbean : BaseApp.mBeanCollections.dlist) {
                if (devbean.devno.equals(gid)) {
                    devbean.status = status;
                }
            }
        }
        EventBus.getDefault().post(new DeviceStatus(gid,status));
        System.out.println("status>>>>>>>>>>" + status);
        System.out.println("gid>>>>>>>>>>" + gid);
    }

    /**
     * Reads the whole file at the fixed path into a string using the platform default charset.
     * Errors are only printed, so a missing or unreadable file yields an empty string.
     */
    String readFromFile( ) {
        StringBuilder resultBuilder=new StringBuilder();
        try {
            FileInputStream fin = new FileInputStream("/sdcard/loginres.json");
            int length = (int) fin.getChannel().size();   //获取文件的字节个数
            byte [] buf= new byte[length];
            fin.read(buf, 0 , length);
            fin.close();
            resultBuilder.append(new String(buf));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultBuilder.toString();
    }


    /**
     * On code 1, builds a DeviceBean from the server-issued devid and comid plus the request's own
     * fields, mapping dchanums to chanums, dname to devname, dev to devno, duser to devuser and
     * dpwd to devpwd. It then adds that bean to the shared collection. Any other code leaves local
     * state untouched.
     */
    public int addDevice(BeanCollections.AddDeviceBean devbean) {
        int result = -1;
        try{
            BeanCollections.DeviceBean newdevbean=new BeanCollections.DeviceBean();
            Gson jsoner = new Gson();
            String jsonString = jsoner.toJson(devbean);
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(ADD_DEV_URL, jsonString);
            String jsonResult = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(jsonResult).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                // If a success reply lacks devid or comid, the get call returns null and this line
                // throws. The method then returns -1 even though the server accepted the device.
                String devid=loginResultobj.get("devid").getAsString();
                String comid=loginResultobj.get("comid").getAsString();
                newdevbean.comid=comid;
                newdevbean.did=devid;
                newdevbean.chanums=devbean.dchanums;
                newdevbean.devname=devbean.dname;
                newdevbean.devno=devbean.dev;
                newdevbean.devuser=devbean.duser;
                newdevbean.devpwd=devbean.dpwd;
                newdevbean.gidtype=devbean.gidtype;
                newdevbean.pushflag=devbean.pushflag;
                BaseApp.mBeanCollections.addDevice(newdevbean);
            }
        }catch(Exception e){
            e.printStackTrace();
            result=-1;
        }
        return result;
    }

    /**
     * On code 1, rebuilds a DeviceBean from the request's values, keyed by the request's did, and
     * passes it to the shared collection's editDevice. comid is not set on this bean.
     */
    public int editDevice(BeanCollections.EditDeviceBean devbean) {
        int result = -1;
        try{
            Gson jsoner = new Gson();
            String jsonString = jsoner.toJson(devbean);
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(EDIT_DEV_URL, jsonString);
            String jsonResult = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro","decoderResult="+jsonResult);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(jsonResult).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                BeanCollections.DeviceBean newDevbean=new BeanCollections.DeviceBean();
                newDevbean.chaname=devbean.chaname;
                newDevbean.chanums=devbean.dchanums;
                newDevbean.devname=devbean.dname;
                newDevbean.devno=devbean.dev;
                newDevbean.devuser=devbean.duser;
                newDevbean.devpwd=devbean.dpwd;
                newDevbean.did=devbean.did;
                newDevbean.gidtype=devbean.gidtype;
                newDevbean.pushflag=devbean.pushflag;
                BaseApp.mBeanCollections.editDevice(newDevbean);
            }
        }catch(Exception e){
            e.printStackTrace();
            result=-1;
        }
        return result;
    }

    /**
     * Builds the request by hand from the account and device number. On code 1 it removes the
     * device from the shared collection by that same number.
     */
    public int delDevice(String useraccount, String devno) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            inputobj.addProperty("devno",devno);
            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(DEL_DEV_URL, jsonString);
            String jsonResult = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(jsonResult).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                BaseApp.mBeanCollections.delDevice(devno);
            }
        }catch(Exception e){
            result=-1;
        }
        return result;
    }


    /**
     * Sends a request whose only field is a fixed tid. On code 1, it parses every vlist element
     * into a new list and replaces globalShowList only after the loop. A bad element or a missing
     * vlist therefore returns -1 and keeps the old list.
     */
    public int getGlobalShow() {
        int result=-1;
        try{
            Gson jsoner = new Gson();
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("tid","9999");
            String jsonString=inputobj.toString();
            System.out.println("input json = "+jsonString);
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(GLOBAL_SHOW_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro",decoderString);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                JsonArray vlistArray = loginResultobj.get("vlist").getAsJsonArray();
                Iterator<JsonElement> itera=vlistArray.iterator();
                JsonElement jsonElt;
                BeanCollections.GlobalShowBean vbean;
                ArrayList<BeanCollections.GlobalShowBean> showList=new ArrayList<>();
                while(itera.hasNext()){
                    jsonElt=itera.next();
                    vbean=jsoner.fromJson(jsonElt,BeanCollections.GlobalShowBean.class);
                    showList.add(vbean);
                    LogUtil.v("FreecamPro","bean.devname="+vbean.devname
                            +" gid="+vbean.devno
                            +" imageurl = "+vbean.imgurl
                            +" ");
                }
                BaseApp.mBeanCollections.globalShowList=showList;
            }
        }catch(Exception e){
            result=-1;
        }
        return result;
    }

    /**
     * Sends the account, password, new question and answer to the security-question endpoint and
     * returns only the server code.
     */
    public int editSecurityQuestion(String useraccount, String userpassword, String securityQu, String securityAn) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            inputobj.addProperty("up",userpassword);
            inputobj.addProperty("securityQu",securityQu);
            inputobj.addProperty("securityAn",securityAn);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(EDIT_SECURITY_QUESTION, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends the account with the current password as userpwd0 and the new one as userpwd, and
     * returns only the server code.
     */
    public int editAccount(String useraccount, String userpwd0, String userpwd) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            inputobj.addProperty("userpwd0",userpwd0);
            inputobj.addProperty("userpwd",userpwd);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(EDIT_USER_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Posts through ProtocolUtil.post rather than postOkHttp, as the other recovery methods below
     * also do. It returns only the code, with no data read from the reply.
     */
    public int fetchPwdByEmail(String useraccount) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.post(GET_PWD_FROM_EMAIL_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On code 1, appends the reply's "up" value to nBuilder. The builder is appended to, never
     * cleared, so the caller should pass an empty one. A success reply without "up" throws and
     * gives -1.
     */
    public int fetchPwdByPhone(String useraccount, StringBuilder nBuilder) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.post(GET_PWD_FROM_PHONE_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                String userpwd=loginResultobj.get("up").getAsString();
                nBuilder.append(userpwd);
            }
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On code 1, appends the account's security question, read from info.securityQu, to nBuilder;
     * the reply's password is not read here. A missing info object gives -1.
     */
    public int fetchPwdByQuestion(String useraccount, StringBuilder nBuilder) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.post(GET_SECURITY_QUESTION, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro","decoderResult="+decoderString);
            JsonParser jsonParser = new JsonParser();
            JsonObject decoderResult = jsonParser.parse(decoderString).getAsJsonObject();
            result= decoderResult.get("re").getAsInt();
            LogUtil.v("FreecamPro","re"+result);
            if(result==1){
                JsonObject info=decoderResult.get("info").getAsJsonObject();
                String question=info.get("securityQu").getAsString();
                LogUtil.v("FreecamPro","question"+question);
                nBuilder.append(question);
            }
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the account with the given answer. On code 1 it appends the reply's "up" value to
     * nBuilder, which is appended to and not cleared.
     */
    public int fetchAnswerByQuestion(String useraccount,String answer, StringBuilder nBuilder) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            inputobj.addProperty("securityAn",answer);


            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.post(GET_SECURITY_QUESTION_ANSWER, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);

            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
            if(result==1){
                String userpwd=loginResultobj.get("up").getAsString();
                nBuilder.append(userpwd);
            }
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the favorite bean into the request, mapping rid to devid, devno to dev and dtype,
     * cname and chaname across unchanged. The request carries exactly one favorite per call.
     */
    public int favoriteDevice(String useraccount, BeanCollections.FavoriteDeviceBean favorbean) {
        int result=-1;
        try{
            JsonObject favorobj=new JsonObject();
            favorobj.addProperty("devid", favorbean.rid);
            favorobj.addProperty("dev", favorbean.devno);
            favorobj.addProperty("dtype", favorbean.dtype);
            favorobj.addProperty("cname",favorbean.cname);
            favorobj.addProperty("chaname",favorbean.chaname);

            // Because clist is added as a string property, the array text is escaped inside the
            // request, giving for example {"ua":"a","clist":"[{\"devid\":...}]"} rather than a
            // nested array.
            String favoriteString=favorobj.toString();

            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            // clist is sent as a string holding a one-element JSON array
            inputobj.addProperty("clist","["+favoriteString+"]");
            String jsonString=inputobj.toString();
            LogUtil.v("FreecamPro","favoriteString="+jsonString);
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(ADD_FAVORITE_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro","decoderResult="+decoderString);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            // Only the exception message is logged here, not the stack trace.
            LogUtil.v("FreecamPro","err="+e.getMessage());
        }
        return result;
    }

    /**
     * Sends flat fields identifying the favorite, taking devid from rid, dev from devno, and
     * dtype. cname and chaname are not sent.
     */
    public int cancelFavorite(String useraccount, BeanCollections.FavoriteDeviceBean favorbean) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);
            inputobj.addProperty("devid", favorbean.rid);
            inputobj.addProperty("dev", favorbean.devno);
            inputobj.addProperty("dtype", favorbean.dtype);


            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(DEL_FAVORITE_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends only the account to the exit endpoint and returns the server code. It leaves local
     * lists and GlnkClient registrations untouched.
     */
    public int exit(String useraccount) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",useraccount);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(EXIT_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends only the given token to the cancel endpoint and returns the server code.
     */
    public int cancelOldInfo(String oldToken) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("token",oldToken);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(CANCEL_AFTER_FIRST_LOGIN_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the given token as stoken together with the account, and returns the server code
     * unchanged.
     */
    public int isUserOnline(String userAccount, String oldToken) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("stoken",oldToken);
            inputobj.addProperty("ua",userAccount);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(CHECK_USER_ONLINE_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonObject loginResultobj = jsonParser.parse(decoderString).getAsJsonObject();
            result= loginResultobj.get("re").getAsInt();
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Posts through ProtocolUtil.postInThread. A reply that parses to something other than a JSON
     * object returns -1 without an exception. On code 1, the reply's "code" value is appended to
     * builder.
     */
    public int getValidateCode(String email, String lang, StringBuilder builder) {
        int result=-1;
        try{
            JsonObject inputobj=new JsonObject();
            inputobj.addProperty("ua",email);
            inputobj.addProperty("plang",lang);

            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postInThread(GET_VALIDATE_CODE_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(decoderString);
            if(jsonElement.isJsonObject()) {
                JsonObject loginResultobj = jsonElement.getAsJsonObject();
                result = loginResultobj.get("re").getAsInt();
                if (result == 1) {
                    String code = loginResultobj.get("code").getAsString();
                    builder.append(code);
                }
            }
        }catch(Exception e){
            LogUtil.v("FreecamPro","getvalidcode err = "+e.getMessage());
            result=-1;
        }
        return result;
    }

    /**
     * Sends one entry per device with its comid, devno, devname and pushflag, where pushflag goes
     * out as "flag". An empty list sends an empty array; a null list throws and returns -1.
     */
    public int alarmSetting(String ua, String pem, ArrayList<BeanCollections.DeviceBean> dlist) {
        int result=-1;
        try{
            JsonObject inputobj = new JsonObject();
            inputobj.addProperty("ua",ua);
            inputobj.addProperty("pem",pem);

            JsonArray dlistarray=new JsonArray();
            for(int i=0;i<dlist.size();i++){
                JsonObject devobj=new JsonObject();
                devobj.addProperty("comid",dlist.get(i).comid);
                devobj.addProperty("devno",dlist.get(i).devno);
                devobj.addProperty("devname",dlist.get(i).devname);
                devobj.addProperty("flag",dlist.get(i).pushflag);
                dlistarray.add(devobj);
            }

            LogUtil.v("FreecamPro","str = "+dlistarray.toString());
            JsonParser jsonParser = new JsonParser();
            // Added as a real nested JSON array, unlike the string-wrapped clist in
            // favoriteDevice.
            inputobj.add("dlist",dlistarray);
            String jsonString=inputobj.toString();
            jsonString = ProtocolUtil.encoderJson(jsonString);
            String result1 = ProtocolUtil.postOkHttp(ALARM_SETTING_URL, jsonString);
            String decoderString = ProtocolUtil.decoderJson(result1);
            LogUtil.v("FreecamPro","decoderResult = "+decoderString);
            JsonElement jsonEl = jsonParser.parse(decoderString);
            if (jsonEl.isJsonObject()) {
                JsonObject loginResultobj = jsonEl.getAsJsonObject();
                result = loginResultobj.get("re").getAsInt();
                // repush is read after re. A success reply without repush therefore throws and
                // returns -1, even when re was 1.
                int repush = loginResultobj.get("repush").getAsInt();
            } else {
                result=-1;
            }
        }catch(Exception e){
            result=-1;
            e.printStackTrace();
        }
        return result;
    }
}
