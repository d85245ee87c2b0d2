/*
 * Catches a crash that nothing else handled, turns it into a report and ends the app's process.
 * The singleton from get holds the app context, the handler it replaced, and a device summary
 * built once at setup. On the first crash, uncaughtException clears notifications and starts a
 * thread. That thread appends the stack trace and summary to a file on external storage, emails
 * them over SMTP through sendMail, and then calls exit, which finds this process in ps output and
 * sends it SIGTERM. A later crash goes to the replaced handler instead.
 */
package com.jaldezo.monitor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class GlobalExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	
	public static final String EMAIL_FROME = "crash-reports@mail.example";			// 发送邮箱
	public static final String EMAIL_PASSWORD = "YOUR_SMTP_PASSWORD";							// 发送邮箱密码
	public static final String SMTP_EMAIL_ADDRESS ="smtp.126.com";			// 发送方mail服务器
	public static final String LINE_SEPARATOR = "\r\n";										// 换行符
																					
	
	private Context mContext;
	/**
	 * Set on the first crash, so any later one, such as one thrown while the report is being
	 * built, goes straight to defaultHandler instead of starting a second report.
	 */
	private boolean caughtException = false;
	private static GlobalExceptionHandler instance;
	/**
	 * The default handler in place when the singleton was built; calling get before this object is
	 * installed keeps the earlier handler as the fallback.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static final String TAG = "examplecorpexception";
	private String[] emailAddrs = {"crash-reports@mail.example"};									// 接受邮箱
	private static String[] EMAIL_TO_LIST = {"crash-reports@mail.example"};						// 目标邮箱
	/**
	 * Device details from collectClientInfo, taken once at construction and appended to every
	 * report.
	 */
	private String clientInfo;
	/**
	 * These start as a fixed folder, but the constructor replaces both with a folder named after
	 * the app, so after get has run saveException writes to that app folder's exception.txt.
	 */
	public static String SAVE_LOG_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/examplecorp";
	public static String SAVE_EXCEPTION_PATH = Environment.getExternalStorageDirectory().getPath() + "/examplecorp/exception.txt";
	
	private GlobalExceptionHandler(BaseApp app) {
		// The app object must also be an Android Context, or this cast throws ClassCastException.
		mContext = (Context)app;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		clientInfo = collectClientInfo();
		
		SAVE_LOG_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + app.getAppName();
		SAVE_EXCEPTION_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + app.getAppName() + "/exception.txt";
		
		// Registers JavaMail content handlers for these MIME types in the default command map, so
		// the text and multipart bodies built in sendMail can be encoded.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();  
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");  
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");  
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");  
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");  
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");  
		CommandMap.setDefaultCommandMap(mc);  
		
	}
	
	/**
	 * Only the first call's app is used; later calls return the same object whatever app they
	 * pass.
	 */
	public static GlobalExceptionHandler get(BaseApp app) {
		if (null == instance) {
			synchronized (GlobalExceptionHandler.class) {
				if (null == instance) {
					instance = new GlobalExceptionHandler(app);
				}
			}
		}
		return instance;
	}
	
	
	public static void sendMail(final String from, final  String[] toList , final String subject, final String content) {  
        try {     
            Properties props = new Properties();     
            // The host and port can be overridden through the crash.smtp.host and crash.smtp.port
            // system properties; otherwise the fixed server and port 25 are used.
            props.put("mail.smtp.host", System.getProperty("crash.smtp.host", SMTP_EMAIL_ADDRESS));     
            props.put("mail.smtp.port", System.getProperty("crash.smtp.port", "25"));
            props.put("mail.smtp.auth", "true");     
            
            // getDefaultInstance returns one shared session per process, so the properties and
            // authenticator of the first call stay in force for later calls; the sender address
            // doubles as the login name.
            Session session = Session.getDefaultInstance(props,
        		    new Authenticator() {
        		        @Override
        		        public PasswordAuthentication getPasswordAuthentication() {
        		        	String username = from;						//用户名
        		        	String password = EMAIL_PASSWORD;			//密码
        		            return new PasswordAuthentication(username, password);
        		        }
        		    });
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            // One address per entry of toList; a malformed entry throws and the mail is not sent.
            InternetAddress[] address = new InternetAddress[toList.length];
            for (int i = 0; i < toList.length; i++) {
				address[i] = new InternetAddress(toList[i]);
			}
            
            
            
            msg.setRecipients(Message.RecipientType.TO,address);
            Date current = new Date(System.currentTimeMillis());
            msg.setSubject(subject);
            
            MimeBodyPart mbpContent = new MimeBodyPart();
        	mbpContent.setText(content);
            
            
            // The body is a single-part multipart holding the plain text.
            Multipart mp = new MimeMultipart();
            
            
            mp.addBodyPart(mbpContent);
            msg.setContent(mp);
            
            
            msg.setSentDate(current);
            Transport.send(msg,address);
        }  catch (Exception e) {  
        	Log.d(TAG, "send email failed, get exception = " + e.getCause());
        }  
    } 
	
	/**
	 * Returns the device id only when READ_PHONE_STATE is granted, otherwise null; the crash
	 * subject then shows an empty IMEI.
	 */
	public static String getDeviceId(Context context) {
		PackageManager pm = context.getPackageManager();
		int permission = pm.checkPermission(
				"android.permission.READ_PHONE_STATE", context.getPackageName());
		String deviceId = null;
		if (permission == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}
	
	/**
	 * Same permission check as getDeviceId; without it the result is null and the subject's IMSI
	 * is empty.
	 */
	public static String getSubscriberId(Context context) {
		if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e(TAG, "Caught examplecorp Global Exception");
		throwable.printStackTrace();
		if (caughtException) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			caughtException = true;
			// Cancels the app's notifications before the process goes down.
			clearAllNotification();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(baos);
			// The trace is printed into memory so the same text can go to both the file and the
			// mail; the report is the trace, two blank lines, then clientInfo.
			throwable.printStackTrace(ps);
			final String errorMsg = new String(baos.toByteArray());
			final String mailContent = errorMsg + LINE_SEPARATOR + LINE_SEPARATOR + clientInfo;
			
			// send email async
			new Thread() {
				// Runs on a new thread so the file and network work can proceed; exit in finally
				// ends the process whether or not reporting succeeded.
				public void run() {
					try {
						// A failed package lookup throws here, skips both the file and the mail,
						// and goes straight to exit.
						String appinfo = "examplecorp Crash Report (AppVersion: " + 
								mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + ")";
						
						// The file copy is written before the mail so it exists even if sending
						// fails.
						saveException(appinfo, mailContent);
						
						String imei = getDeviceId(mContext);
						String imsi = getSubscriberId(mContext);
						// For example, version 1.2 without phone permission gives "examplecorp
						// Crash Report (AppVersion: 1.2, IMEI: , IMSI: )".
						String subject = "examplecorp Crash Report (AppVersion: " + 
								mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + 
								", IMEI: " + 
								(imei != null ? imei : "" ) + 
								", IMSI: " + 
								(imsi != null ? imsi : "" ) + ")";
						
								try {   
									// 发送邮件  
									sendMail(EMAIL_FROME,EMAIL_TO_LIST ,subject,mailContent);  
									Log.e(TAG, mailContent);
									Log.d(TAG, "Send email successful");
								} catch (Exception e) {  
									e.printStackTrace();  
								}  
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						exit();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Appends one framed entry per crash: a rule line, the time, the subject line, the report and
	 * a closing rule.
	 */
	private void saveException(String subject, String content) {
		// Nothing is written unless external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File fileDir = new File(SAVE_LOG_DIR_PATH);
			// mkdir creates only the last folder, which is enough because the storage root already
			// exists; if it fails, no entry is written.
			if (fileDir.exists() || fileDir.mkdir()) {
				File file = new File(SAVE_EXCEPTION_PATH);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				try {
					// Opened in append mode, so entries from earlier crashes are kept.
					FileOutputStream fos = new FileOutputStream(file, true);
					PrintWriter out = new PrintWriter(fos);
					out.println("/////////////////////////////////////////////////////////////////////");
					Date time = new Date();
					SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The time is local wall-clock time to the second.
					out.write("time:"+myLogSdf.format(time) + "\n");
					out.println(subject);
					out.println(content);
					out.println("/////////////////////////////////////////////////////////////////////////////");
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Finds this app's line in the ps output by its trailing package name and takes the second
	 * column as the PID. For example, "u0_a12 2345 ... <package>" gives 2345, and SIGTERM (kill
	 * -15) is sent to it. With no such line nothing is sent.
	 */
	protected void exit() {
		Log.d(TAG, "Exit On Global Exception");
		
		String packageName = mContext.getPackageName();
		String processId = "";
		try {
			Runtime r = Runtime.getRuntime();
			Process p = r.exec("ps");
			BufferedReader br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String inline;
			// find the ps line of this app's process
			while ((inline = br.readLine()) != null) {
				if (inline.endsWith(packageName)) {
					break;
				}
			}
			br.close();
			if (inline == null) {
				return;
			}
			StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
			int count = 0;
			// the second column of the ps line is the process id
			while (processInfoTokenizer.hasMoreTokens()) {
				count++;
				processId = processInfoTokenizer.nextToken();
				if (count == 2) {
					break;
				}
			}
			// If the matching ps line has only one column, that column is used as the pid.
			r.exec("kill -15 " + processId);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds one "label: value" line per build field, each ending in CRLF, under a CLIENT-INFO
	 * heading; it is called once from the constructor, so it reflects the device at setup.
	 */
	private String collectClientInfo() {

		StringBuilder systemInfo = new StringBuilder();
		systemInfo.append("CLIENT-INFO");
		systemInfo.append("\r\n");
		systemInfo.append("Id: ");
		systemInfo.append(Build.ID);
		systemInfo.append("\r\n");
		systemInfo.append("Display: ");
		systemInfo.append(Build.DISPLAY);
		systemInfo.append("\r\n");
		systemInfo.append("Product: ");
		systemInfo.append(Build.PRODUCT);
		systemInfo.append("\r\n");
		systemInfo.append("Device: ");
		systemInfo.append(Build.DEVICE);
		systemInfo.append("\r\n");
		systemInfo.append("Board: ");
		systemInfo.append(Build.BOARD);
		systemInfo.append("\r\n");
		systemInfo.append("CpuAbility: ");
		systemInfo.append(Build.CPU_ABI);
		systemInfo.append("\r\n");
		systemInfo.append("Manufacturer: ");
		systemInfo.append(Build.MANUFACTURER);
		systemInfo.append("\r\n");
		systemInfo.append("Brand: ");
		systemInfo.append(Build.BRAND);
		systemInfo.append("\r\n");
		systemInfo.append("Model: ");
		systemInfo.append(Build.MODEL);
		systemInfo.append("\r\n");
		systemInfo.append("Type: ");
		systemInfo.append(Build.TYPE);
		systemInfo.append("\r\n");
		systemInfo.append("Tags: ");
		systemInfo.append(Build.TAGS);
		systemInfo.append("\r\n");
		systemInfo.append("FingerPrint: ");
		systemInfo.append(Build.FINGERPRINT);
		systemInfo.append("\r\n");
		systemInfo.append("Version.Incremental: ");
		systemInfo.append(Build.VERSION.INCREMENTAL);
		systemInfo.append("\r\n");
		systemInfo.append("Version.Release: ");
		systemInfo.append(Build.VERSION.RELEASE);
		systemInfo.append("\r\n");
		systemInfo.append("SDK: ");
		systemInfo.append(Build.VERSION.SDK);
		systemInfo.append("\r\n");
		systemInfo.append("SDKInt: ");
		systemInfo.append(Build.VERSION.SDK_INT);
		systemInfo.append("\r\n");
		systemInfo.append("Version.CodeName: ");
		systemInfo.append(Build.VERSION.CODENAME);
		systemInfo.append("\r\n");
		String clientInfo = systemInfo.toString();
		// toString has already copied the text, so clearing the builder leaves the returned string
		// intact.
		systemInfo.delete(0, systemInfo.length());
		return clientInfo;
	}

	/**
	 * Cancels every notification this app has posted, so none stays visible after the process
	 * ends.
	 */
	private void clearAllNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
