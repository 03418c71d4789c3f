/*
 * Checks both password flows against the stub server. Forgot password mails a reset message and
 * turns the send button into an unclickable countdown. Change password is reached through the My
 * tab and settings; it checks length and match on the screen and leaves the old password to the
 * server, and on success it finishes so that only the new password logs in. change fills old, new
 * and repeat in that order and then taps OK.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obmetro.kl.activity.ChangePassWordActivity;
import com.obmetro.kl.activity.ForgetPasswordActivity;
import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;

import org.junit.Test;

import stubserver.Phone;

/** Forgot password (reset mail and countdown) and change password (then log in with the new one). */
public class PasswordTest extends AccountBase {

    @Test
    public void forgotPasswordMailsResetAndStartsCountdown() throws Exception {
        server.createUser("user@example.com", "password1", null);
        loginScreen().findViewById(R.id.wangjimmima).performClick();
        Activity forget = Phone.next(10000);
        assertTrue(forget instanceof ForgetPasswordActivity);
        type(forget, R.id.email, "user@example.com");
        forget.findViewById(R.id.huoqu2).performClick();
        awaitToast(forget.getString(R.string.email_ok));
        // The outbox holds the mails the stub server has sent; index 0 is the one this request
        // produced.
        JSONObject mail = server.outbox().get(0);
        assertEquals("user@example.com", mail.getString("to"));
        assertEquals("reset", mail.getString("type"));
        TextView button = forget.findViewById(R.id.huoqu2);
        // After sending, the button refuses taps and its label ends with the seconds suffix, which
        // means a countdown is running.
        assertFalse(button.isClickable());
        assertTrue(button.getText().toString().endsWith(forget.getString(R.string.after_seconds)));
    }

    /** My tab, settings, change password. */
    Activity changePasswordScreen(int user) throws Exception {
        // Signs in, opens settings from the My tab and taps its password row.
        Activity setter = myTab(signIn(user), R.id.set);
        setter.findViewById(R.id.password).performClick();
        Activity change = Phone.next(10000);
        assertTrue(change instanceof ChangePassWordActivity);
        return change;
    }

    static void change(Activity a, String old, String pw, String again) throws InterruptedException {
        type(a, R.id.password1, old);
        type(a, R.id.password2, pw);
        type(a, R.id.password3, again);
        // Taps OK again on the same screen, so a single screen can try several inputs in turn.
        tapAgain(a, R.id.ok);
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        Activity a = changePasswordScreen(user);
        assertEquals("user@example.com", ((TextView) a.findViewById(R.id.email_text)).getText().toString());
        change(a, "password1", "password2", "password2");
        awaitToast(a.getString(R.string.modify_successfully));
        // A successful change finishes the screen at once.
        assertTrue(a.isFinishing());

        // A fresh login screen shows that the old password now fails and the new one opens the
        // main screen with a token for the same user.
        Activity login = Phone.start(new Intent(app, LoginActivity.class));
        logIn(login, "user@example.com", "password1");
        awaitToast("邮箱或密码错误");
        logIn(login, "user@example.com", "password2");
        assertTrue(Phone.next(10000) instanceof MainActivity);
        assertEquals(Integer.valueOf(user), server.userIdByToken(StartPageActivity.token));
    }

    @Test
    public void changeNeedsLongMatchingPasswordsAndTheRightOldOne() throws Exception {
        Activity a = changePasswordScreen(server.createUser("user@example.com", "password1", null));
        // An old password of 7 characters fails the length check, and mismatched new passwords
        // fail the match check; both are read at once as the screen's own toasts. Only a wrong old
        // password of valid length reaches the server, and that failure leaves the screen open.
        change(a, "passwor", "password2", "password2");
        assertEquals(a.getString(R.string.digits_password), toast());
        change(a, "password1", "password2", "password3");
        assertEquals(a.getString(R.string.same_password), toast());
        change(a, "password9", "password2", "password2");
        awaitToast(a.getString(R.string.modify_failed));
        assertFalse(a.isFinishing());
    }
}
