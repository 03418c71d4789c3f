package com.obmetro.kl;

import android.app.Activity;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import stubserver.ApiServer;
import stubserver.Phone;

/**
 * Base of the tests that run the app against a fresh backend stand-in. The app keeps its state in
 * statics, which outlive a test in Robolectric's sandbox: they are put back to their start values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, Paths.get("stubs/server/seed.json"));
        Config.url = server.url();
        Config.searchUrl = server.searchUrl();
        StartPageActivity.token = "1";
        StartPageActivity.webviewmodel = null;
        MainActivity.getUserInfoModel = null;
        MainActivity.DefaultNodeModel = null;
        MainActivity.appalllist.clear();
        HomeFragment.isStart = false;
        HomeFragment.type = 1;
        HomeFragment.kill = false;
    }

    @After
    public void stopServer() {
        for (ExecutorService pool : new ExecutorService[]{MainActivity.pool, MainActivity.ban, MainActivity.db}) {
            if (pool != null) {
                pool.shutdownNow();
            }
        }
        MainActivity.pool = MainActivity.ban = MainActivity.db = null;
        server.stop();
    }

    /** Starts the app from its launcher and follows it to the first screen after the splash. */
    protected Activity startApp() throws Exception {
        Phone.launch();
        return Phone.next(20000);
    }
}
