package com.veltetro.zishubroadcast;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app against a fresh stub server, as a new process of the app would meet it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppRun run;
    long volleyThreads;

    @Before
    public void startServer() throws Exception {
        run = new AppRun();
        volleyThreads = AppRun.volleyThreads();
    }

    @After
    public void stopServer() {
        // Every request of the test went through the app's one shared queue.
        long threads = AppRun.volleyThreads();
        run.stop();
        App.queue.stop();
        assertEquals(volleyThreads, threads);
    }
}
