/*
 * Robolectric tests of IMBroadcastUtils and IMReceiver against the shadowed application and
 * package manager. The first test registers a launcher activity, sends a broadcast and inspects
 * the intent. It then idles the main looper so the receiver runs and starts that activity with the
 * bundle's extras. The remaining tests cover a receiver with no launch activity, and the manifest
 * lookups for receivers, services and meta-data.
 */
package cn.jpush.im.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.message.IMBroadcastUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * IMBroadcastUtils' broadcast to IMReceiver, IMReceiver opening the app, the manifest look-ups. (isFastNetwork
 * throws at its first line: the connectivity service's name is blank.)
 */
public class BroadcastTest extends ImTestCase {
    /**
     * One Application serves for sending, package manager setup and shadow inspection, so
     * broadcasts and started activities are all seen on the same shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void broadcastReachesTheReceiverWhichOpensTheAppWithItsExtras() throws Exception {
        ComponentName main = new ComponentName(app, "cn.jpush.im.android.MainActivity");
        // Registering MainActivity with a MAIN plus LAUNCHER filter gives the receiver a launch
        // activity to resolve. Without it, as in the next test, nothing starts.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Bundle content = new Bundle();
        content.putLong("msgId", 42);
        IMBroadcastUtils.sendIMBroadcast(app, "tap", content);
        // The broadcast is explicit. Its component is IMReceiver and its category is the app's
        // package name.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(IMReceiver.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.hasCategory(app.getPackageName()));
        // The receiver runs only once the main looper is idled; reading started activities before
        // this would find none.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // msgId 42 travels from the bundle to the launched activity. FLAG_ACTIVITY_NEW_TASK is set
        // because Android requires it when starting an activity from a non-activity context.
        assertEquals(42, started.getLongExtra("msgId", 0));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void receiverWithoutALaunchActivityOpensNothing() {
        // Invoked directly with no launcher registered, so there is no activity to open.
        new IMReceiver().onReceive(app, new Intent().putExtra("msgId", 42L));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void manifestLookUps() {
        // True only because IMReceiver is declared in the test manifest; an undeclared class name
        // yields false.
        assertTrue(IMBroadcastUtils.hasReceiver(app, IMReceiver.class.getName()));
        assertFalse(IMBroadcastUtils.hasReceiver(app, "cn.jpush.im.android.NoReceiver"));
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = "cn.jpush.im.android.PushService";
        // The service is added at run time through the shadow, and hasService then finds it by
        // name.
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        assertTrue(IMBroadcastUtils.hasService(app, service.name));
        assertFalse(IMBroadcastUtils.hasService(app, "cn.jpush.im.android.NoService"));
        assertNotNull(JCoreInterface.getAppKey());
        // IM_APPKEY meta-data matches the JCoreInterface app key; a missing meta-data key gives
        // null.
        assertEquals(JCoreInterface.getAppKey(), IMBroadcastUtils.getMetaDataValue(app, "IM_APPKEY"));
        assertNull(IMBroadcastUtils.getMetaDataValue(app, "NO_SUCH_KEY"));
    }
}
