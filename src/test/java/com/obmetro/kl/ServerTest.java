package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.https.HttpsUtils;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.ApiServer;
import stubserver.Phone;

/**
 * Base of the tests that run the app against a fresh backend stand-in. The app keeps its state in
 * statics, which outlive a test in Robolectric's sandbox: they are put back to their start values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected ApiServer server;

    /** The built-in node seed: MainActivity swaps Config.Node for its decrypted text. */
    private static final String NODE_SEED = Config.Node;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, Paths.get("stubs/server/seed.json"));
        Config.url = server.url();
        Config.searchUrl = server.searchUrl();
        resetStatics();
    }

    /** Puts the app's statics back to their start values, as a new process has them. */
    protected void resetStatics() {
        StartPageActivity.token = "1";
        StartPageActivity.webviewmodel = null;
        MainActivity.getUserInfoModel = null;
        MainActivity.DefaultNodeModel = null;
        MainActivity.appalllist.clear();
        MainActivity.mutex = false;
        MainActivity.speed = null;
        HomeFragment.isStart = false;
        HomeFragment.type = 1;
        HomeFragment.kill = false;
        HomeFragment.sharemodel = null;
        Config.Node = NODE_SEED;
        HomeFragment.exclusiveNodeListModels = null;
        MainActivity.free = MainActivity.recommendeds = MainActivity.not_recommended_nodes = null;
        MainActivity.timeMark = 0;
        Config.is_new = "0";
    }

    @After
    public void stopServer() throws Exception {
        stopPools();
        server.stop();
        // Sugar's database context outlives the test: the next test's application opens its own
        java.lang.reflect.Field sugar = com.orm.SugarContext.class.getDeclaredField("instance");
        sugar.setAccessible(true);
        sugar.set(null, null);
    }

    /** Starts the app again on the data it stored, as after its process was ended. */
    protected Activity restartApp() throws Exception {
        stopPools();
        resetStatics();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the old run asked for are not shown
        }
        return startApp();
    }

    private void stopPools() {
        for (ExecutorService pool : new ExecutorService[]{MainActivity.pool, MainActivity.ban, MainActivity.db, MainActivity.ping}) {
            if (pool != null) {
                pool.shutdownNow();
            }
        }
        MainActivity.pool = MainActivity.ban = MainActivity.db = MainActivity.ping = null;
    }

    /** Starts the app from its launcher and follows it to the first screen after the splash. */
    protected Activity startApp() throws Exception {
        Phone.launch();
        return Phone.next(20000);
    }

    /** The text the text view of this id under the view shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Stores a session token as a log in leaves it, for the app's next start. */
    protected static void storeToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
    }

    /** Starts the app signed in as the user; its main screen once the user's info is in. */
    protected MainActivity signIn(int user) throws Exception {
        storeToken(server.tokenFor(user));
        MainActivity main = (MainActivity) startApp();
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null, 20000);
        return main;
    }

    /** Posts to the API as a phone with this device number does; the reply's data. */
    protected JSONObject call(String token, String device, String path, String json) throws Exception {
        HttpsUtils.SSLParams ssl = HttpsUtils.getSslSocketFactory(RuntimeEnvironment.getApplication().getAssets().open("ca.cer"));
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(ssl.sSLSocketFactory, ssl.trustManager).build();
        JSONObject reply = JSON.parseObject(client.newCall(new Request.Builder().url(server.url() + path)
                .header("token", token).header("device_no", device)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().body().string());
        assertEquals(reply.getString("msg"), 0, reply.getIntValue("errorCode"));
        return reply.getJSONObject("data");
    }

    /** The user orders the plan of this price and its provider pays it: plans come only through this test hook. */
    protected void pays(int user, String amount) throws Exception {
        String pid = call(server.tokenFor(user), "", "/api/code/payV2", "{\"amount\":\"" + amount + "\"}").getString("pid");
        assertTrue("not paid: " + pid, server.markPaid(pid));
    }
}
