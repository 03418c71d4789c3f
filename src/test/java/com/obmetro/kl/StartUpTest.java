/*
 * Drives the app's start-up against the stub server inherited from ServerTest and checks which
 * screen it ends on and which account the token belongs to. Each test runs one start-up case: a
 * device with nothing stored, a device with a known stored token, and a device with an unknown
 * stored token.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.obmetro.kl.activity.LoginActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.tools.Config;

import org.junit.Test;

/** Start-up: splash, base config, then tourist login, a stored token, or an unknown token. */
public class StartUpTest extends ServerTest {

    @Test
    public void newDeviceGetsTouristAccountAndMainScreenWithFourTabs() throws Exception {
        // startApp gives the screen the start-up finally shows.
        Activity screen = startApp();
        assertTrue(screen instanceof MainActivity);
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        // A device with nothing stored gets a tourist account on the server, keyed by
        // Config.device_num, and the start page's token must belong to that account.
        Integer tourist = server.touristOf(Config.device_num);
        assertNotNull(tourist);
        assertEquals(tourist, server.userIdByToken(StartPageActivity.token));
        // The default "1" makes this fail if no token was saved under "user"/"token".
        assertEquals(StartPageActivity.token, screen.getSharedPreferences("user", 0).getString("token", "1"));
    }

    @Test
    public void storedTokenIsCheckedWithInit() throws Exception {
        int user = server.createUser("user@example.com", "password1", null);
        storeToken(server.tokenFor(user));
        // A known stored token is kept: its own user is signed in, and no tourist account is made
        // for the device.
        assertTrue(startApp() instanceof MainActivity);
        assertEquals(Integer.valueOf(user), server.userIdByToken(StartPageActivity.token));
        assertNull(server.touristOf(Config.device_num));
    }

    @Test
    public void unknownStoredTokenLeadsToLogin() throws Exception {
        storeToken("no-such-token");
        // An unknown token sends the app to login instead of making a tourist account.
        assertTrue(startApp() instanceof LoginActivity);
    }
}
