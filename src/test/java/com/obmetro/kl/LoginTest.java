/*
 * Checks the login screen against the stub server: correct credentials open the main screen and
 * leave a token that the server maps to that user and that the app has stored, while a malformed
 * e-mail, a short password and a wrong password are each refused and no new screen starts.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;

import org.junit.Test;

import stubserver.Phone;

/** Log in with e-mail and password; the screen's own checks and the server's refusal. */
public class LoginTest extends AccountBase {

    @Test
    public void logInOpensMainScreenWithTheUsersToken() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        LoginActivity login = loginScreen();
        logIn(login, "user@example.com", "password1");
        assertTrue(Phone.next(10000) instanceof MainActivity);
        // Integer.valueOf keeps assertEquals on its Object overload, so a null from an unknown
        // token fails the assert instead of throwing on unboxing.
        assertEquals(Integer.valueOf(user), server.userIdByToken(StartPageActivity.token));
        assertEquals(StartPageActivity.token, storedToken());
    }

    @Test
    public void badInputIsRefusedLocallyAndWrongPasswordByTheServer() throws Exception {
        server.createUser("user@example.com", "password1", null);
        LoginActivity login = loginScreen();
        logIn(login, "user@example", "password1");
        // These two toasts are read straight after the tap, as the screen's own checks; the wrong
        // password's message comes back from the server and is awaited.
        assertEquals(login.getString(R.string.correct_email), toast());
        logIn(login, "user@example.com", "pass");
        assertEquals(login.getString(R.string.password_than_8_digits), toast());
        logIn(login, "user@example.com", "password2");
        awaitToast("邮箱或密码错误");
        // No activity was started, so the refused login leaves the user on this screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
