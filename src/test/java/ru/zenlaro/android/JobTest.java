package ru.zenlaro.android;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

/** Base of the job tests: the app started as its users start it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static Backend backend;
    protected Device device;

    @BeforeClass
    public static void startBackend() throws java.io.IOException {
        backend = Backend.start(Backend.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void newDevice() {
        backend.reset();
        device = new Device();
    }

    @After
    public void closeDevice() throws ReflectiveOperationException {
        awaitParse();
        device.close();
        awaitParse();
        resetParse();
    }

    /**
     * What Parse still does in the background (a save, its retries, the callbacks it posts to the
     * main thread) ends in this test, before Parse is reset: twice in a row its executors and the
     * main looper are idle.
     */
    private static void awaitParse() throws ReflectiveOperationException {
        java.lang.reflect.Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        java.lang.reflect.Field scheduled = Class.forName("com.parse.ParseExecutors").getDeclaredField("scheduledExecutor");
        network.setAccessible(true);
        scheduled.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        org.robolectric.shadows.ShadowLooper main = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        for (int idle = 0; idle < 2 && System.currentTimeMillis() < end; ) {
            main.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle = main.isIdle() && idle(bolts.Task.BACKGROUND_EXECUTOR) && idle(network.get(null))
                    && idle(scheduled.get(null)) ? idle + 1 : 0;
        }
    }

    private static boolean idle(Object executor) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) executor;
        return pool == null || pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /**
     * The process ends with the test: the Parse SDK keeps its state in statics, so it is reset as
     * Parse.destroy() does, less its command cache's onDestroy (that cache idles without the
     * network permission and would throw).
     */
    private static void resetParse() throws ReflectiveOperationException {
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        java.lang.reflect.Method core = Class.forName("com.parse.ParseCorePlugins").getDeclaredMethod("getInstance");
        java.lang.reflect.Method coreReset = core.getReturnType().getDeclaredMethod("reset");
        java.lang.reflect.Method pluginsReset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        for (java.lang.reflect.AccessibleObject o : new java.lang.reflect.AccessibleObject[] {queue, core, coreReset, pluginsReset}) {
            o.setAccessible(true);
        }
        queue.set(null, null);
        coreReset.invoke(core.invoke(null));
        pluginsReset.invoke(null);
    }

    /** First start: the launcher, the city dialog, the chosen city; ends on the home screen, its full-screen banner closed. */
    protected Device home(String city) {
        return device.launch().tap("\"" + city + "\"").tap("closeButton");
    }

    protected String screen() {
        return device.screen();
    }
}
