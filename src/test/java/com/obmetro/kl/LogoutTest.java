/*
 * Covers the two settings rows that end a session. confirm opens settings from the My tab, taps a
 * row, presses the positive button of the newest dialog and returns the next activity. Logging out
 * resets the static and the stored token to "1" and the server then drops the old token; deleting
 * the account removes the user on the server, so the same credentials fail afterwards.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Phone;

/** Log out and delete the account from the settings screen. */
public class LogoutTest extends AccountBase {

    /** Taps a settings row and confirms its dialog; returns the screen that follows. */
    static Activity confirm(MainActivity main, int row) throws Exception {
        Activity setter = myTab(main, R.id.set);
        setter.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Phone.next(10000);
    }

    @Test
    public void logOutDropsTheTokenAndOpensLogin() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        MainActivity main = signIn(user);
        String old = StartPageActivity.token;
        assertEquals(Integer.valueOf(user), server.userIdByToken(old));
        Activity next = confirm(main, R.id.exit);
        assertTrue(next instanceof LoginActivity);
        // After logging out, both the static token and its stored copy hold the string "1", not
        // null or empty.
        assertEquals("1", StartPageActivity.token);
        assertEquals("1", storedToken());
        // The server drops the old token after the screen has changed, so this polls for up to 10
        // s rather than asserting at once.
        Phone.idleUntil(() -> server.userIdByToken(old) == null, 10000);
    }

    @Test
    public void deletedAccountCannotLogIn() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        Activity login = confirm(signIn(user), R.id.write_off);
        assertTrue(login instanceof LoginActivity);
        // By the time the login screen shows, the server no longer finds the user by e-mail and
        // the stored token is back to "1".
        assertNull(server.userIdByEmail("user@example.com"));
        assertEquals("1", storedToken());
        logIn(login, "user@example.com", "password1");
        awaitToast("邮箱或密码错误");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
