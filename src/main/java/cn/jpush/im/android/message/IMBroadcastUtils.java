/*
 * Sends broadcasts to IMReceiver that carry an action and the app key, and requires receivers to
 * hold a permission built from the package name. When that send throws SecurityException, it falls
 * back for one specific action to explicit broadcasts, one per matching receiver found through
 * PackageManager. It also classifies the active network as fast or slow, checks whether a named
 * receiver or service is declared in this package, and reads manifest metadata. Every log tag,
 * extra key and comparison value comes from the static strings table, which the static initializer
 * fills before any method runs.
 */
package cn.jpush.im.android.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.helpers.IMReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static helpers; the only shared state is the strings table, which is written
 * once at class load.
 */
public final class IMBroadcastUtils {
	
	/**
	 * Collects the class names of receivers that resolve for the intent. Any exception is
	 * swallowed, so the caller gets an empty list, never null, when nothing matches or the query
	 * fails.
	 */
	private static List<String> queryReceiverNames(Context context, Intent intent){
		List<String> receiverNames = new ArrayList<String>();
		try{
			List<ResolveInfo> receivers =
				  context.getPackageManager().queryBroadcastReceivers(intent, 0);
		  PackageManager pm = context.getPackageManager();
		  for (ResolveInfo resolveInfo: receivers) {
		      if (resolveInfo.activityInfo != null) {
		          String receiverName = resolveInfo.activityInfo.name;
		          String receiverPermission = null;
		  				
		          // Entries without activityInfo or with an empty class name are skipped rather
		          // than added as blanks.
		          if (TextUtils.isEmpty(receiverName)) {
		              continue;
		          }
		          boolean permissionOk = true;
		          if (!TextUtils.isEmpty(receiverPermission)) {
		              int checkResult = pm.checkPermission(receiverPermission,
		               resolveInfo.activityInfo.packageName);
		              if (checkResult != PackageManager.PERMISSION_GRANTED) {
		                  permissionOk = false;
		              }
		          }
		  				
		          if (permissionOk) {
		  					receiverNames.add(receiverName);
		          }
		      }
		  }
		}catch (Exception ex) {}
		return receiverNames;
	}
	
	/**
	 * 发送广播给IMReceiver，广播需要应用自己的权限
	 */
	public static void sendIMBroadcast(Context context, String action, Bundle content){
		
		// Traces pid, uid, thread id, thread and the bundle contents, so the log shows which
		// process and thread sent the broadcast.
		Logger.debug(strings[0], new StringBuilder(strings[6])
		.append(android.os.Process.myPid()).append(strings[7])
		.append(android.os.Process.myUid()).append(strings[4])
		.append(android.os.Process.myTid()).append(strings[1])
		.append(Thread.currentThread().toString()).append(strings[3])
		.append(content)
		.toString());
		Intent intent = new Intent();
        // setClass makes the intent explicit to IMReceiver in the caller's own package.
        intent.setClass(context, IMReceiver.class);
        // The action travels as an extra, not as the Intent action, and is written into the
        // caller's Bundle itself. sendBroadcastFallback reads it back under the same key.
        content.putString(strings[2], action);
		content.putString(strings[9], JCoreInterface.getAppKey());
		intent.putExtras(content);
		
		String packageName = context.getPackageName();
		// The package name is added as a category as well as being used in the permission below.
		intent.addCategory(packageName);
		try {
			// The required permission comes from formatting strings[8] with the package name. A
			// SecurityException here sends control to the fallback path instead of propagating.
			context.sendBroadcast(intent, String.format(strings[8], packageName));
		} catch (SecurityException e) {
			Logger.error(strings[0], strings[5]);
			// The fallback receives the already-built intent, so the action and app-key extras are
			// preserved.
			sendBroadcastFallback(context, intent);
		}
	}
	
	/**
	 * 检查网络是否非常流畅(WIFI或者3G)
	 */
	public static boolean isFastNetwork() {
		// Stays false when there is no connected active network, or when its type is neither wifi
		// nor mobile.
		boolean isWifiOr3GNet = false;
		// Uses IMContext.context rather than a parameter, so IMContext.context must be set before
		// this is called.
		ConnectivityManager connManager = (ConnectivityManager) IMContext.context.getSystemService(strings[13]);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {// 连接着网络
			int networkType = networkInfo.getType();
			int networkSubType = networkInfo.getSubtype();
			String networkSubName = networkInfo.getSubtypeName();
			Logger.info(strings[0], strings[11] + networkType + strings[17] + networkSubType + strings[10] + networkSubName);
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				// wifi一直最快
				isWifiOr3GNet = true;
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				// Mobile subtypes are grouped: GPRS, CDMA, 1xRTT, EDGE and iDEN count as slow. The
				// EVDO, HSPA family, UMTS, eHRPD, HSPAP, HSUPA and LTE subtypes count as fast. For
				// example, an LTE connection yields true.
				switch (networkSubType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:              // 添加过滤最慢的gprs网络
				case TelephonyManager.NETWORK_TYPE_CDMA:       // 添加过滤最慢的cdma网络
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					 isWifiOr3GNet = false;
    				 break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:       // 电信的2G/3G网络
				case TelephonyManager.NETWORK_TYPE_EVDO_A:      
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:       // api level 11
					isWifiOr3GNet = true;
    				  break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:       // api level 13
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_LTE:
					isWifiOr3GNet = true;
	    			 break;
				
				// Any other subtype, including unknown, falls back to the subtype name.
				default:
					// 未知的子类型（包括unknown）按子类型名称判断
					Logger.info(strings[0], strings[12]);
					
					// The name is compared case-insensitively against three table entries; a match
					// counts as fast and anything else as slow.
					if (networkSubName.equalsIgnoreCase(strings[15])   
					        || networkSubName.equalsIgnoreCase(strings[14]) 
					        || networkSubName.equalsIgnoreCase(strings[16])){
					    isWifiOr3GNet = true;
					}else{
					    isWifiOr3GNet = false;
					}
				}
			}
		}
		return isWifiOr3GNet;
	}
	
	/**
	 * 判断某个广播接收器是否存在
	 */
	public static boolean hasReceiver(Context context, String className) {
		// getReceiverInfo throws when the component is not declared; every Throwable is mapped to
		// false, so this never throws.
		boolean found = false;
		try {
			// Only this application's package is searched, so receivers declared by other apps are
			// never found.
			ComponentName componentName = new ComponentName(context.getPackageName(), className);
			PackageManager pm = context.getPackageManager();
			pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
			found = true;
		} catch (Throwable e) {
			// Don't throw a exception when cause by checking.
			found = false;
		}
		return found;
	}
	
	private static void sendBroadcastFallback(Context context, Intent intent) {
	    // Reads the action back from the extras, under the key that sendIMBroadcast wrote it to.
	    String action = intent.getStringExtra(strings[2]);
		// Only the single action held in strings[22] is retried; all others are dropped after the
		// error already logged by the caller.
		if(!strings[22].equals(action)){
			return;
		}
		// The query uses the intent as built by sendIMBroadcast, including its explicit class and
		// category.
		List<String> receiverNames = queryReceiverNames(context, intent);
		if(receiverNames.isEmpty()){
			// No receiver matched, so nothing can be delivered; a warning with the action is
			// logged.
			Logger.warn(strings[0], new StringBuilder(strings[19]).append(action).toString()); 
			return;
		}
	    for(String receiverName : receiverNames){
            try{
            	// Each receiver gets its own clone, so setting one component does not affect the
            	// other copies or the original intent.
            	Intent intentCopy = (Intent) intent.clone();
            	// Clearing the action and naming the component makes each copy an explicit
            	// broadcast to one receiver in this package.
            	intentCopy.setAction(null);
            	ComponentName componentName = new ComponentName(context.getPackageName(), receiverName);
            	intentCopy.setComponent(componentName);
            	String permission = null;
            	Logger.debug(strings[0], strings[21].concat(receiverName)
		      		.concat(strings[24]).concat(intent.toString()));
            	if(TextUtils.isEmpty(permission)){
            		context.sendBroadcast(intentCopy);
            	}else{
            		context.sendBroadcast(intentCopy, permission);
            	}
            }catch(Exception ex){
            	 // A failure for one receiver is logged with its message and the action, and the
            	 // loop moves on to the next receiver.
            	 Logger.warn(strings[0], new StringBuilder(strings[20])
            	  .append(ex.getMessage())
            	  .append(strings[23]).append(action).toString());
            }
            
        }
    }
	
	/**
	 * 判断某个服务是否存在
	 */
    public static boolean hasService(Context context, String className) {
		// Same contract as hasReceiver but checks declared services through getServiceInfo; any
		// Throwable yields false.
		boolean hasService = false;
		try {
			ComponentName componentName = new ComponentName(context.getPackageName(), className);
			PackageManager pm = context.getPackageManager();
			pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
			hasService = true;
		} catch (Throwable e) {
			// Don't throw a exception when cause by checking.
			hasService = false;
		}
		return hasService;
	}
    
    /**
     * 根据key获取本地配置在AndroidManifest.xml里面的相关metaData
     */
    public static Object getMetaDataValue(Context context, String key){
    	// Null is returned for a null context, an empty key, missing metadata, an absent key or
    	// any failure, so callers must handle null.
    	Object value = null;
    	
    	if(context == null || TextUtils.isEmpty(key)){
    		return value;
    	}
    	
    	try {
    	    PackageManager pm = context.getPackageManager();
    		// GET_META_DATA is needed for appInfo.metaData to be populated.
    		ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		if (appInfo != null && appInfo.metaData != null) {
    			// Bundle.get returns the stored value with its manifest-derived type, such as
    			// Integer, Boolean or String, so callers cast it themselves.
    			value = appInfo.metaData.get(key);
			}
		} catch (Throwable e) {
			// Don't throw a exception when cause by checking.
			Logger.warn(strings[0], strings[18].concat(e+""));
		}
    	return value;
    }
    
    /**
     * Indexed 0 to 24 by the methods above; assigned once, at the end of the static initializer.
     */
    private static final String[] strings;

    // decodes the XOR-masked string table
    static {
        // Twenty-five slots, one for each decode state from -1 to 23.
        String[] strarray = new String[25];
        int arrayCount = 0;
        String stack = "";
        // -1 is the entry state and is handled by the default branch, which fills slot 0.
        int state = -1;
        decode:
        while (true) {
            // Each character is XORed in place with a key picked by its index mod 5 from 'f',
            // '\f', 'q', 'Z' and 'a'. For example, index 7 gives 7 % 5 = 2, so it uses 'q'.
            char[] charArray = stack.toCharArray();
            int len = charArray.length;
            int delta = 0;
            // a one-char string is decoded before the length check
            boolean checkLength = len != 1;
            // The loop alternates between a bounds check and decoding charArray[delta], and exits
            // once delta reaches len. A zero-length array fails the first check at once.
            while (true) {
                if (!checkLength) {
                    int t = delta;
                    char[] chars = charArray;
                    while (true) {
                        char c = chars[delta];
                        char d;
                        switch (t % 5) {
                        case 0:
                            d = 'f';
                            break;
                        case 1:
                            d = '\f';
                            break;
                        case 2:
                            d = 'q';
                            break;
                        case 3:
                            d = 'Z';
                            break;
                        default:
                            d = 'a';
                        }
                        chars[delta] = (char) (c ^ d);
                        // delta moves to the next index; with len nonzero the inner loop breaks
                        // after one character and returns to the bounds check.
                        delta = t + 1;
                        if (len != 0) {
                            break;
                        }
                        chars = charArray;
                        t = delta;
                        delta = len;
                    }
                    checkLength = true;
                    continue;
                }
                if (len <= delta) {
                    break;
                }
                checkLength = false;
            }
            // Interning lets equal entries share one instance.
            String result = new String(charArray).intern();
            // Each state stores the result at arrayCount, then sets the next slot and state. The
            // default fills slot 0 and case k fills slot k+1, so case 23 fills slot 24.
            switch (state) {
            case 0:
                strarray[arrayCount] = result;
                arrayCount = 2;
                stack = "";
                state = 1;
                continue;
            case 1:
                strarray[arrayCount] = result;
                arrayCount = 3;
                stack = "";
                state = 2;
                continue;
            case 2:
                strarray[arrayCount] = result;
                arrayCount = 4;
                stack = "";
                state = 3;
                continue;
            case 3:
                strarray[arrayCount] = result;
                arrayCount = 5;
                stack = "";
                state = 4;
                continue;
            case 4:
                strarray[arrayCount] = result;
                arrayCount = 6;
                stack = "";
                state = 5;
                continue;
            case 5:
                strarray[arrayCount] = result;
                arrayCount = 7;
                stack = "";
                state = 6;
                continue;
            case 6:
                strarray[arrayCount] = result;
                arrayCount = 8;
                stack = "";
                state = 7;
                continue;
            case 7:
                strarray[arrayCount] = result;
                arrayCount = 9;
                stack = "";
                state = 8;
                continue;
            case 8:
                strarray[arrayCount] = result;
                arrayCount = 10;
                stack = "";
                state = 9;
                continue;
            case 9:
                strarray[arrayCount] = result;
                arrayCount = 11;
                stack = "";
                state = 10;
                continue;
            case 10:
                strarray[arrayCount] = result;
                arrayCount = 12;
                stack = "";
                state = 11;
                continue;
            case 11:
                strarray[arrayCount] = result;
                arrayCount = 13;
                stack = "";
                state = 12;
                continue;
            case 12:
                strarray[arrayCount] = result;
                arrayCount = 14;
                stack = "";
                state = 13;
                continue;
            case 13:
                strarray[arrayCount] = result;
                arrayCount = 15;
                stack = "";
                state = 14;
                continue;
            case 14:
                strarray[arrayCount] = result;
                arrayCount = 16;
                stack = "";
                state = 15;
                continue;
            case 15:
                strarray[arrayCount] = result;
                arrayCount = 17;
                stack = "";
                state = 16;
                continue;
            case 16:
                strarray[arrayCount] = result;
                arrayCount = 18;
                stack = "";
                state = 17;
                continue;
            case 17:
                strarray[arrayCount] = result;
                arrayCount = 19;
                stack = "";
                state = 18;
                continue;
            case 18:
                strarray[arrayCount] = result;
                arrayCount = 20;
                stack = "";
                state = 19;
                continue;
            case 19:
                strarray[arrayCount] = result;
                arrayCount = 21;
                stack = "";
                state = 20;
                continue;
            case 20:
                strarray[arrayCount] = result;
                arrayCount = 22;
                stack = "";
                state = 21;
                continue;
            case 21:
                strarray[arrayCount] = result;
                arrayCount = 23;
                stack = "";
                state = 22;
                continue;
            case 22:
                strarray[arrayCount] = result;
                arrayCount = 24;
                stack = "";
                state = 23;
                continue;
            case 23:
                strarray[arrayCount] = result;
                // The field is assigned only after all 25 slots are written, so no method can see
                // a partly filled table.
                strings = strarray;
                break decode;
            default:
                strarray[arrayCount] = result;
                arrayCount = 1;
                stack = "";
                state = 0;
                continue;
            }
        }
    }
}
