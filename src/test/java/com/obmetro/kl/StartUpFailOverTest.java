/*
 * Checks the start-up's fail-over in the order the app tries it. With no network, the no-network
 * screen refreshes into the app once the network is back. When the base url fails, FALLBACK is
 * tried next, and failing that an exit-only dialog appears. The address lookup can supply a new
 * base url, an emergency page, or "0" for a retry of the token check, and a failed lookup leads to
 * login. A code between ## marks in the clipboard links the new tourist to its inviter.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.NoNetworkActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.tools.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubserver.ApiServer;
import stubserver.Phone;

/** Start-up fail-over: no network, a failing base url, the address lookup, and the invite code. */
public class StartUpFailOverTest extends ServerTest {

    /**
     * The url the app moves to after the base url fails, as the dialog test asserts.
     */
    static final String FALLBACK = "https://api.service.example";
    /**
     * Port 1 on loopback, where connections fail, used wherever a url must not answer.
     */
    static final String CLOSED = "https://127.0.0.1:1";

    final Application app = RuntimeEnvironment.getApplication();

    /** Takes the network away; returns what puts it back. */
    Runnable offline() {
        // The current network info is kept so the runnable can put back the very same object.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return () -> shadowOf(cm).setActiveNetworkInfo(online);
    }

    /** Starts offline on the no network screen, comes back online with the base url closed and taps refresh. */
    void refreshWithBaseClosed() throws Exception {
        // The order matters: the network is back before the base url is closed and refresh is
        // tapped. The refresh then gets past the network check and fails on the base url instead.
        Runnable online = offline();
        Phone.launch();
        Activity screen = Phone.next(10000);
        online.run();
        Config.url = CLOSED;
        screen.findViewById(R.id.refresh).performClick();
    }

    @Test
    public void noNetworkScreenRefreshesIntoTheApp() throws Exception {
        Runnable online = offline();
        Phone.launch();
        Activity screen = Phone.next(10000);
        assertTrue(screen instanceof NoNetworkActivity);
        screen.findViewById(R.id.refresh).performClick();
        // While offline, refresh only toasts Network_Error and starts nothing.
        assertEquals(screen.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        online.run();
        Thread.sleep(1100); // the refresh button drops a second tap within 1 s
        screen.findViewById(R.id.refresh).performClick();
        assertTrue(Phone.next(20000) instanceof MainActivity);
        assertTrue("back from the main screen leaves the app", screen.isFinishing());
        // A tourist account is made for this device, and the session token belongs to it.
        assertNotNull(server.touristOf(Config.device_num));
        assertEquals(server.touristOf(Config.device_num), server.userIdByToken(StartPageActivity.token));
    }

    @Test
    public void failingBaseUrlTriesTheFallbackThenOffersOnlyExit() throws Exception {
        Config.url = CLOSED;
        Phone.launch();
        Phone.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        // By the time the dialog shows, Config.url has been switched to FALLBACK. Its only button
        // is exit, and no screen was started.
        assertEquals(FALLBACK, Config.url);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("退出", ((AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lookupGivesNewBaseUrlWhenBaseAndFallbackFail() throws Exception {
        refreshWithBaseClosed();
        assertTrue(Phone.next(20000) instanceof MainActivity);
        // With the base and fallback both failing, the lookup's answer moves Config.url back to
        // the server's own url.
        assertEquals(server.url(), Config.url);
        assertNotNull(server.touristOf(Config.device_num));
        Phone.idleUntil(() -> StartPageActivity.webviewmodel != null, 10000);
    }

    @Test
    public void lookupExitOpensEmergencyPage() throws Exception {
        String page = server.url() + "/wap/faq.html";
        // Makes the lookup answer with an exit page. The app then opens it in WebViewActivity with
        // id 100 and the Emergency_access title.
        server.setLookupExit(page);
        refreshWithBaseClosed();
        Activity web = Phone.next(20000);
        assertTrue(web instanceof WebViewActivity);
        assertEquals(100, web.getIntent().getIntExtra("id", 0));
        assertEquals(page, web.getIntent().getStringExtra("url"));
        assertEquals(web.getString(R.string.Emergency_access), web.getIntent().getStringExtra("title"));
    }

    @Test
    public void lookupZeroWaitsAndRetriesTheTokenCheck() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        storeToken(server.tokenFor(user));
        // /api/init fails once, and a lookup answer of "0" keeps the same base url. The retried
        // token check then signs the stored user in.
        server.failNext("/api/init");
        server.setLookup("0");
        assertTrue(startApp() instanceof MainActivity);
        assertEquals(server.url(), server.lookupFrom());
        assertEquals(server.url(), Config.url);
        assertEquals(Integer.valueOf(user), server.userIdByToken(StartPageActivity.token));
    }

    @Test
    public void lookupMovesTouristLoginToTheNewBaseUrl() throws Exception {
        // A second server on the same seed, so the tourist login after the lookup lands on a
        // different backend from the one that failed.
        ApiServer moved = ApiServer.start(0, Paths.get("stubs/server/seed.json"));
        try {
            server.failNext("/api/tourist");
            server.setLookup(moved.url());
            assertTrue(startApp() instanceof MainActivity);
            assertEquals(moved.url(), Config.url);
            // The tourist exists only on the moved server, so the login went to the new base url.
            assertNull(server.touristOf(Config.device_num));
            Integer tourist = moved.touristOf(Config.device_num);
            assertNotNull(tourist);
            assertEquals(tourist, moved.userIdByToken(StartPageActivity.token));
        } finally {
            // Stopped in finally so the second server does not outlive a failing test.
            moved.stop();
        }
    }

    @Test
    public void failedLookupLeadsToLogin() throws Exception {
        // With the lookup unreachable too and the tourist login failing, start-up falls back to
        // the login screen.
        Config.searchUrl = CLOSED;
        server.failNext("/api/tourist");
        assertTrue(startApp() instanceof LoginActivity);
    }

    @Test
    public void clipboardInviteCodeMakesTheNewDeviceAFan() throws Exception {
        int inviter = server.createUser("inviter@example.com", "password1", null);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The inviter's code wrapped in ## marks is what start-up reads from the clipboard. After
        // use the clipboard is set to an empty string.
        cm.setPrimaryClip(ClipData.newPlainText("", "##" + server.inviteCode(inviter) + "##"));
        assertTrue(startApp() instanceof MainActivity);
        assertEquals(inviter, server.parentOf(server.touristOf(Config.device_num)));
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // a new account is counted by the page the hidden web view opens
        assertEquals(server.url() + "/redirect/register", shadowOf(MainActivity.register).getLastLoadedUrl());
    }

    @Test
    public void shortTextBetweenHashMarksInTheClipboardIsNoCodeAndStartUpGoesOn() throws Exception {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // "#1#" has single marks and a one-character body, so it is not taken as a code and
        // start-up reaches the main screen as usual.
        cm.setPrimaryClip(ClipData.newPlainText("", "#1#"));
        assertTrue(startApp() instanceof MainActivity);
    }
}
