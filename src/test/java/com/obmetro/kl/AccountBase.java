package com.obmetro.kl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.MyFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Base of the account, settings, web page and ad tests: a registered user signed in on the main screen. */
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

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Whether a text view under this view shows the text. */
    static boolean shows(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }
}
