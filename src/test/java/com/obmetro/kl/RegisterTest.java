/*
 * Checks registration and e-mail binding on the register screen, against the server's records.
 * fillForm asks for a code, reads it back from the server's outbox and completes the form. One
 * test registers from the login screen, and one binds an e-mail to the tourist account that a
 * fresh start makes. One turns e-mail verification off and registers without a code. The last
 * walks the form's local checks in the order it applies them, then a code the server rejects.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.tools.Config;

import org.junit.Test;

import stubserver.Phone;

/** Register with the mailed code, bind e-mail for a tourist, and the form's checks. */
public class RegisterTest extends AccountBase {

    /**
     * The e-mail of the new account in each test, so the server's lookups by e-mail find what the
     * test made.
     */
    static final String EMAIL = "new@example.com";

    /** Asks for the code, takes it from the server's outbox and fills in the form. */
    void fillForm(Activity reg, String pw) throws Exception {
        type(reg, R.id.email1, EMAIL);
        reg.findViewById(R.id.huoqu1).performClick();
        awaitToast(reg.getString(R.string.send_ok));
        // The code can only be read after the send_ok toast, because until the request is answered
        // the outbox holds nothing for this address.
        type(reg, R.id.password, server.latestCode(EMAIL));
        type(reg, R.id.password1, pw);
        type(reg, R.id.password2, pw);
        ((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
    }

    @Test
    public void registerWithMailedCodeOpensMainScreen() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.register).performClick();
        Activity reg = Phone.next(10000);
        assertTrue(reg instanceof RegisterActivity);
        fillForm(reg, "password1");
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(Phone.next(10000) instanceof MainActivity);
        // The server now has an account for the e-mail, and StartPageActivity.token belongs to it.
        // The same token is also written to storage, so a later start stays signed in.
        Integer user = server.userIdByEmail(EMAIL);
        assertNotNull(user);
        assertEquals(user, server.userIdByToken(StartPageActivity.token));
        assertEquals(StartPageActivity.token, storedToken());
    }

    @Test
    public void touristBindsEmailFromMyTabAndTheDeviceThenNeedsLogin() throws Exception {
        MainActivity main = (MainActivity) startApp();
        // Waits for the user info, which the start-up fetches once the tourist account for this
        // device exists.
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null, 20000);
        Integer tourist = server.touristOf(Config.device_num);
        Activity reg = myTab(main, R.id.personal);
        assertTrue(reg instanceof RegisterActivity);
        // The "id" extra of 1 puts the register screen in bind mode, and its submit button then
        // reads bind_email_address instead of registering.
        assertEquals(1, reg.getIntent().getIntExtra("id", 0));
        assertEquals(reg.getString(R.string.bind_email_address), ((TextView) reg.findViewById(R.id.email_sign_in_button)).getText().toString());
        fillForm(reg, "password1");
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(Phone.next(10000) instanceof MainActivity);
        // Binding reuses the tourist's own account, so no new user is made and the account's
        // "tourist" flag drops to 0.
        assertEquals(tourist, server.userIdByEmail(EMAIL));
        assertEquals(0, server.userInfo(tourist).getIntValue("tourist"));

        // the device now belongs to an account: without a token the app asks to log in (1999)
        storeToken("1");
        assertTrue(restartApp() instanceof LoginActivity);
    }

    @Test
    public void emailVerifyOffHidesCodeRowAndRegistersWithoutCode() throws Exception {
        // With email_verify at 0 the code row r4 is gone, and submitting without a code still
        // yields a valid session for the new account.
        server.config().put("email_verify", 0);
        loginScreen().findViewById(R.id.register).performClick();
        Activity reg = Phone.next(10000);
        assertEquals(View.GONE, reg.findViewById(R.id.r4).getVisibility());
        type(reg, R.id.email1, EMAIL);
        type(reg, R.id.password1, "password1");
        type(reg, R.id.password2, "password1");
        ((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(Phone.next(10000) instanceof MainActivity);
        assertEquals(server.userIdByEmail(EMAIL), server.userIdByToken(StartPageActivity.token));
    }

    @Test
    public void formChecksInputBeforeAndServerAfter() throws Exception {
        loginScreen().findViewById(R.id.register).performClick();
        Activity reg = Phone.next(10000);
        View submit = reg.findViewById(R.id.email_sign_in_button);

        // A malformed address is refused when the code is requested, before anything is sent.
        type(reg, R.id.email1, "not-an-email");
        reg.findViewById(R.id.huoqu1).performClick();
        assertEquals(reg.getString(R.string.correct_email), toast());

        type(reg, R.id.email1, "");
        submit.performClick();
        assertEquals(reg.getString(R.string.please_enter_your_email_account), toast());
        type(reg, R.id.email1, EMAIL);
        // Five characters, under the eight the form demands, with both fields equal so only the
        // length check can fail.
        type(reg, R.id.password1, "short");
        type(reg, R.id.password2, "short");
        submit.performClick();
        assertEquals(reg.getString(R.string.password_than_8_digits), toast());
        type(reg, R.id.password2, "password2");
        type(reg, R.id.password1, "password1");
        submit.performClick();
        assertEquals(reg.getString(R.string.same_password), toast());
        type(reg, R.id.password2, "password1");
        submit.performClick();
        assertEquals(reg.getString(R.string.agree), toast());
        ((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
        // The code field keeps only digits, so "12a3" becomes "123", and three digits fail the
        // six-digit check.
        type(reg, R.id.password, "12a3");
        assertEquals("123", ((TextView) reg.findViewById(R.id.password)).getText().toString());
        submit.performClick();
        assertEquals(reg.getString(R.string.plz_input_six_digit_code), toast());
        // The outbox is still empty, so none of the failures above reached the server.
        assertTrue(server.outbox().isEmpty());

        // Six digits pass every local check, so the server itself rejects the code. No account is
        // made and no screen opens.
        type(reg, R.id.password, "000000");
        submit.performClick();
        awaitToast("验证码错误或已过期");
        assertNull(server.userIdByEmail(EMAIL));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
