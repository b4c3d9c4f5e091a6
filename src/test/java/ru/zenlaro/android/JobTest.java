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
    public void closeDevice() {
        device.close();
    }

    /** First start: the launcher, the city dialog, the chosen city; ends on the home screen, its full-screen banner closed. */
    protected Device home(String city) {
        return device.launch().tap("\"" + city + "\"").tap("closeButton");
    }

    protected String screen() {
        return device.screen();
    }
}
