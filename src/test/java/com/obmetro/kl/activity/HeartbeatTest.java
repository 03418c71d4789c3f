/*
 * Runs the main activity's Task2 heartbeat by hand against the stub server and checks what the app
 * does with its answers: a ban sends a com.vpn.close broadcast and reloads the user, a warning
 * pops up at most once a day, and a verify token brings up a verification dialog that cannot be
 * cancelled. Each test calls signIn first, then beat() for each further heartbeat; beat waits
 * until the server has recorded the beat and no HTTP call is running, then drains the main looper.
 */
package com.obmetro.kl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.lzy.okgo.OkGo;
import com.obmetro.kl.R;
import com.obmetro.kl.ServerTest;
import com.obmetro.kl.model.GetSecondNodeModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/** The heartbeat (MainActivity.Task2, every 300 s): ban, the daily warning, and real-person verification. */
public class HeartbeatTest extends ServerTest {

    final Application app = RuntimeEnvironment.getApplication();
    int me;
    MainActivity main;

    /** A registered user on a free line signed in; the app's own first beat (1 s after start) has been answered. */
    void signIn(String verifyToken) throws Exception {
        me = server.createUser("me@example.com", "password1", null);
        server.setVerifyToken(me, verifyToken);
        // on a free line the 50 s plan check (Task1) leaves the VPN alone, so every close counted here is the heartbeat's
        MainActivity.DefaultNodeModel = new GetSecondNodeModel(1, 10001, "free", "127.0.0.2", "", "", 0, 1, 0, 0, "", 0, 0);
        storeToken(server.tokenFor(me));
        main = (MainActivity) startApp();
        // These two conditions are taken as proof that the app's own first beat and the user info
        // request have both been answered.
        Phone.idleUntil(() -> main.needreal && MainActivity.getUserInfoModel != null, 10000);
    }

    /** The next beat, without waiting 300 s; returns once its answer has been handled. */
    void beat() throws Exception {
        // The count of record events before the run lets the wait tell this beat from earlier
        // ones.
        int n = server.events("record").size();
        main.new Task2().run();
        // The server may log the request before the app's callback has run, so the wait also needs
        // OkGo's dispatcher to be empty.
        Phone.idleUntil(() -> server.events("record").size() > n
                && OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0, 10000);
        // Runs what the callbacks posted to the main thread, so the UI is settled before the test
        // checks it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    int vpnCloses() {
        int n = 0;
        // Counts all close broadcasts since start, so tests compare against a count taken before a
        // beat.
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) if ("com.vpn.close".equals(i.getAction())) n++;
        return n;
    }

    PopupWindow warning() {
        PopupWindow p = Shadows.shadowOf(app).getLatestPopupWindow();
        // Only a showing popup that has a know button counts as the warning; anything else gives
        // null.
        return p != null && p.isShowing() && p.getContentView().findViewById(R.id.know) != null ? p : null;
    }

    @Test
    public void banClosesTheVpnAndRefreshesTheUserAndUnbanRefreshesAgain() throws Exception {
        signIn("");
        int closes = vpnCloses();
        server.setBan(me, -1, 0);
        beat();
        assertEquals(closes + 1, vpnCloses());
        Phone.idleUntil(() -> MainActivity.getUserInfoModel.getStatus() == -1, 10000);
        server.setBan(me, 1, 0);
        beat();
        // The unban beat must not close the VPN again, so the count stays at closes + 1.
        assertEquals(closes + 1, vpnCloses());
        Phone.idleUntil(() -> MainActivity.getUserInfoModel.getStatus() == 1, 10000);
    }

    @Test
    public void warningPopsUpOncePerDay() throws Exception {
        signIn("");
        server.setWarning(me, 1);
        beat();
        PopupWindow first = warning();
        first.getContentView().findViewById(R.id.know).performClick();
        assertFalse(first.isShowing());
        beat();
        assertNull(warning());
        // Stores a seconds timestamp 86400 s (one day) back under the user's id in the user prefs,
        // so the next beat treats the warning as not yet shown today.
        String yesterday = String.valueOf(System.currentTimeMillis() / 1000 - 86400);
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString(String.valueOf(me), yesterday).commit();
        beat();
        assertTrue(warning() != null && warning() != first);
    }

    @Test
    public void verifyTokenFromTheSecondBeatClosesTheVpnAndAsksForVerification() throws Exception {
        signIn("vt-1");
        // The first beat, answered during sign-in, must not have shown the verification dialog.
        assertNull(ShadowDialog.getLatestDialog());
        int closes = vpnCloses();
        beat();
        AlertDialog law = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(law.isShowing());
        assertEquals(closes + 1, vpnCloses());
        assertFalse(Shadows.shadowOf(law).isCancelable());
        beat(); // still pending: the same dialog stays, with no second one over it
        assertSame(law, ShadowDialog.getLatestDialog());
        // The stub RPVerify always answers AUDIT_NOT, so the app shows the failure toast, keeps
        // the dialog showing and sends no auth event.
        law.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idleUntil(() -> main.getString(R.string.Authentication_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(law.isShowing());
        assertTrue(server.events("auth").isEmpty());
    }
}
