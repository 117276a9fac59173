package cn.jpush.im.android.helpers;

public class IMReceiver extends android.content.BroadcastReceiver { public void onReceive(android.content.Context c, android.content.Intent i) {} }
