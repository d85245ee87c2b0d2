/*
 * Wraps one push-service singleton behind static calls: initPushSDK fetches it, turns on debug
 * mode, user-defined mode and log saving, then initialises it with the app's push token. The other
 * methods pass straight through to that shared instance, so initPushSDK has to run before any of
 * them.
 */
package com.jaldezo.monitor.push;

import android.content.Context;

import com.sydefen.LTPushSevices;
import com.sydefen.net.BeanCollections;
import com.sydefen.net.INetResponse;
import com.jaldezo.monitor.MonitorApp;

import java.util.List;

public class PushManager {

    /**
     * Null until initPushSDK assigns it, and every other method calls through it.
     */
    private static LTPushSevices InstancePushSet;

    public static void initPushSDK(Context context) {
        InstancePushSet = LTPushSevices.getSingleton();
        InstancePushSet.setDebugMode(true);
        InstancePushSet.setUserDefinedMode(true);
        InstancePushSet.startLogSave(context);
        InstancePushSet.PushInit(context, MonitorApp.getPushToken());
    }

    public static void PushStart(Context context) {
        InstancePushSet.ActionStart(context);
    }

    public static void PushSTop(Context context) {
        InstancePushSet.ActionStop(context);
    }

    /**
     * 添加推送设备
     */
    public static void setPushSever(List<BeanCollections.DeviceBean> devices, INetResponse response) {
        InstancePushSet.setPushSever(devices, response);
    }

    // 添加推送服务器连接
    public static void addNewConnection(String pushIp, int pushPort) {
        InstancePushSet.AddNewConnection(pushIp, pushPort);
    }
}
