/*
 * Robolectric tests of recharging by card code from the My tab. openCard signs in and opens
 * ChargeByCardActivity, and redeem types a code, taps the button and returns the toast it
 * produces. The tests cover empty, unknown, valid and reused codes, and a request the server
 * fails, with the plan checked through MainActivity.getUserInfoModel and the server's user record.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obmetro.kl.activity.ChargeByCardActivity;
import com.obmetro.kl.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/** Recharge by card from the My tab: the server's answer for unknown, valid and used codes, and a failed request. */
public class ChargeByCardTest extends BuyBase {

    /**
     * Set by openCard and read by redeem, so openCard must run first.
     */
    private Activity card;

    private void openCard() throws Exception {
        signIn();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.my);
        main.findViewById(R.id.dianka).performClick();
        card = Phone.next(10000);
        assertTrue(card instanceof ChargeByCardActivity);
    }

    @Test
    public void cardExtendsThePlanOnceAndUnknownCodesAreRefused() throws Exception {
        openCard();
        assertEquals("请输入正确的卡密", redeem("")); // checked on the phone, not sent
        // An unknown code is sent and refused by the server.
        assertEquals("卡密无效或已被使用", redeem("NO-SUCH-CARD"));
        assertEquals(0, MainActivity.getUserInfoModel.getClass_());

        // Registers a one-time code on the server that grants the monthly VIP plan.
        server.addCard("VIP-30-0001", "vip_month");
        assertEquals("充值成功：VIP 30天", redeem("VIP-30-0001"));
        // The app refreshes the user info after success, so the wait ends once the class becomes
        // 1.
        Phone.idleUntil(() -> MainActivity.getUserInfoModel.getClass_() == 1, 10000);
        long expire = server.userInfo(user).getLongValue("class_expire");
        // The expiry is in seconds: (expire minus now) divided by 86400 and rounded gives 30 days.
        assertEquals(30, Math.round((expire - System.currentTimeMillis() / 1000) / 86400.0));

        assertEquals("卡密无效或已被使用", redeem("VIP-30-0001"));
        // The refused reuse leaves the expiry exactly as before.
        assertEquals(expire, server.userInfo(user).getLongValue("class_expire"));
    }

    @Test
    public void failedRequestIsToldAndTheSpinnerGoes() throws Exception {
        openCard();
        // The next request to the code path fails, so the app shows its network error.
        server.failNext("/api/code/codepost");
        assertEquals(card.getString(R.string.Network_Error), redeem("VIP-30-0001"));
        // The loading dialog is closed after the failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private String redeem(String code) throws Exception {
        Thread.sleep(1100); // the button takes one tap a second
        ((EditText) card.findViewById(R.id.kami)).setText(code);
        // Without this reset, the wait below could return an older toast at once.
        ShadowToast.reset();
        View button = card.findViewById(R.id.chongzhi);
        button.performClick();
        Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }
}
