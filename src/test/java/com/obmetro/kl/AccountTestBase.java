package com.obmetro.kl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.MyFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/** Ways into the account screens, as a user gets there, and small input helpers. */
abstract class AccountTestBase extends ServerTest {

    final Application app = RuntimeEnvironment.getApplication();

    String storedToken() {
        return app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null);
    }

    /** A stored token the server no longer knows: the app opens LoginActivity. */
    LoginActivity loginScreen() throws Exception {
        storeToken("expired");
        Activity a = startApp();
        assertTrue(a instanceof LoginActivity);
        return (LoginActivity) a;
    }

    /** Taps a row of the My tab and brings up the screen it opens. */
    static Activity myTab(MainActivity main, int row) throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                f.getView().findViewById(row).performClick();
            }
        }
        return Phone.next(10000);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Logs in on LoginActivity; the app answers with a toast and maybe the next screen. */
    static void logIn(Activity login, String email, String pw) throws InterruptedException {
        type(login, R.id.email2, email);
        type(login, R.id.mima, pw);
        tapAgain(login, R.id.denglu);
    }

    /** Taps a button that drops a tap within 1 s of its previous one. */
    static void tapAgain(Activity a, int id) throws InterruptedException {
        Thread.sleep(1100);
        a.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the app until the toast says this. */
    static void awaitToast(String text) throws InterruptedException {
        Phone.idleUntil(() -> text.equals(toast()), 10000);
    }
}
