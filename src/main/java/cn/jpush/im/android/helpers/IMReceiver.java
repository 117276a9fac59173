package cn.jpush.im.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.im.android.message.Logger;

/** Receives the library's broadcasts, such as a tap on a message notification: opens the app with their extras. */
public class IMReceiver extends BroadcastReceiver {
    private static final String TAG = "IMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            Logger.warn(TAG, "no launch activity in " + context.getPackageName());
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            launch.putExtras(extras);
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
