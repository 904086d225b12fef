package com.veltetro.zishubroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app against a fresh stub server, as a new process of the app would meet it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppRun run;

    @Before
    public void startServer() throws Exception {
        run = new AppRun();
    }

    @After
    public void stopServer() {
        run.stop();
    }
}
