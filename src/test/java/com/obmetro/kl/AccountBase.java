package com.obmetro.kl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.MyFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/**
 * Base of the account, settings, web page and ad tests: ways into the account screens, a registered
 * user signed in on the main screen, small input helpers.
 */
abstract class AccountBase extends ServerTest {

    int me;
    MainActivity main;

    /** Signs a new registered user in and starts the app up to the main screen with the user info loaded. */
    MainActivity signIn() throws Exception {
        me = server.createUser("me@example.com", "password1", null);
        return main = signIn(me);
    }

    /** Taps the My tab of the bottom bar; its page. */
    View myTab() {
        main.findViewById(R.id.my).performClick();
        return tab(MyFragment.class).getView();
    }

    /** The main screen's page of this class. */
    <T extends Fragment> T tab(Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c);
    }

    /** The next screen the app asked for (null = none), without bringing it up. */
    static Intent started() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void forget() {
        while (started() != null) {
            // screens asked for so far
        }
    }

    /** Whether a text view under this view shows the text. */
    static boolean shows(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }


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
