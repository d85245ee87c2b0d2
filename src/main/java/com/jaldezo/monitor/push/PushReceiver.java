/*
 * Handles alarm broadcasts. Each intent that AlarmMessage can parse becomes a PushMessage, which
 * is appended to the app-wide alarm list. MessageActivity is then launched unless its static
 * showMessage flag is already true. Intents that yield no message are logged and ignored.
 */
package com.jaldezo.monitor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sydefen.service.AlarmMessage;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.MessageActivity;
import com.jaldezo.monitor.interactive.PushMessage;

/**
 * 报警消息推送接收
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = PushReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmMessage meaasge = AlarmMessage.getAlarmMessage(intent);
        if (meaasge == null) {
            Log.e(TAG, "meaasge is null");
            return;
        }
        Log.i(TAG, "---------收到报警--------");
        Log.i(TAG, "时间：" + meaasge.getAlarmTime());
        Log.i("", "通道：" + meaasge.getChannelId());
        Log.i(TAG, "名称：" + meaasge.getDeviceName());
        PushMessage pushMessage = new PushMessage(meaasge.getAlarminfo(), meaasge.getDeviceName(), meaasge.getChannelId(), meaasge.getAlarmTime(), meaasge.getGid(), meaasge.getTypeName());
        // Queued whether or not the screen is launched below, so alarms that arrive while it is
        // visible still reach the list.
        MonitorApp.mBeanCollections.alarList.addLast(pushMessage);
        if (!MessageActivity.showMessage) {
            try {
                Intent intentAL = new Intent(context, MessageActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
                // clears anything above an existing MessageActivity in that task.
                intentAL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAL.putExtra("channelid", meaasge.getChannelId());
                context.startActivity(intentAL);
                Log.i(TAG, " Message Activity show successed");
            } catch (Exception e) {
                // A failed launch only shows a toast, and the alarm stays queued.
                Toast.makeText(context, "MessageActivity fail", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
