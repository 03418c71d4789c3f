package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import com.obmetro.kl.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The home tab's renewal prompt, 2 s after start, by what the user bought and how long is left. */
public class RenewalPromptTest extends BuyBase {

    @Test
    public void promptFollowsThePlanAndRenewOpensTheBuyTab() throws Exception {
        signIn();
        assertNull(prompt()); // never bought

        pays(user, "30");
        server.shortenPlan(user, 86400); // one day left
        started(restartApp());
        PopupWindow oneDay = prompt();
        assertEquals(R.drawable.background14, variant(oneDay));
        oneDay.dismiss();

        server.shortenPlan(user, -60); // run out
        started(restartApp());
        assertEquals(0, MainActivity.getUserInfoModel.getClass_());
        PopupWindow runOut = prompt();
        assertEquals(R.drawable.background15, variant(runOut));
        runOut.getContentView().findViewById(R.id.recharge).performClick();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertFalse(runOut.isShowing());
    }

    /** Lets the 2 s pass; the renewal popup then showing, or null. */
    private PopupWindow prompt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && p.getContentView().findViewById(R.id.recharge) != null ? p : null;
    }

    private static int variant(PopupWindow p) {
        return shadowOf(p.getContentView().findViewById(R.id.background).getBackground()).getCreatedFromResId();
    }
}
