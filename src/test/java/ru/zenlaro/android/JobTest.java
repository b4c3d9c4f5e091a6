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
        device.close();
        resetParse();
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
