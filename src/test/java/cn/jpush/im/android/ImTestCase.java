package cn.jpush.im.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.async.TaskRunner;
import cn.jpush.im.api.BasicCallback;

import imserver.ImServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the library as an app does, against a fresh server stand-in that knows alice, bob and carol, and logs in
 * as alice. Collects every event the library posts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestCase {
    protected long alice;
    protected long bob;
    protected long carol;
    protected final List<Object> events = new CopyOnWriteArrayList<Object>();

    @Before
    public void startAndLogIn() throws Exception {
        ImServer.reset();
        alice = ImServer.addUser("alice", "secret", "Alice");
        bob = ImServer.addUser("bob", "secret", "Bob");
        carol = ImServer.addUser("carol", "secret", "Carol");
        JMessageClient.init(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        assertEquals(0, login("alice", "secret"));
    }

    @After
    public void logOut() throws Exception {
        drain();
        EventBus.getDefault().unregister(this);
        JMessageClient.logout();
        drain();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    protected int login(String username, String password) throws Exception {
        final Result result = new Result();
        JMessageClient.login(username, password, result);
        return result.await();
    }

    /** Waits until the probe gives a non-null value other than false, running the main looper meanwhile. */
    protected static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /** The first event of the type posted, once one is. */
    protected <E> E awaitEvent(final Class<E> type) throws Exception {
        return await(() -> events.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null));
    }

    /** Lets the background work that is queued now, and what it queues in turn, run to its end. */
    protected static void drain() throws Exception {
        for (int i = 0; i < 5; i++) {
            TaskRunner.submit(() -> null).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A callback that keeps what it gets. */
    public static class Result extends BasicCallback {
        volatile Integer code;
        volatile String message;

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            message = responseMessage;
            code = responseCode;
        }

        public int await() throws Exception {
            return ImTestCase.await(() -> code);
        }
    }
}
