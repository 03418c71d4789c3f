/*
 * Takes the money tab through one withdrawal. A 300 payment by the user's fan raises the profit to
 * 60.00, and the withdraw button opens the form after the first payout method in the list is
 * picked. The form rejects an empty form and a short password with toasts. A valid send makes the
 * server record one request for the whole 60.00, the profit drop to 0.00, and the form close with
 * the under-review toast.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obmetro.kl.activity.WithdrawMoneyActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/** Withdraw: the form's checks, then the server records the request and the summary follows. */
public class WithdrawTest extends EarnBase {

    @Test
    public void withdrawalIsRecordedAndTheSummaryRefreshes() throws Exception {
        View v = moneyTab(null);
        pays(fan(me), "300");     // 20 % of 300
        refresh(v);
        Phone.idleUntil(() -> text(v, R.id.profit).equals("60.00"), 10000);
        v.findViewById(R.id.withdraw).performClick();
        // The first entry of the payout list is picked, and that choice is recorded with type
        // "alipay".
        MakeMoneyTest.payList().performItemClick(null, 0, 0);
        WithdrawMoneyActivity form = (WithdrawMoneyActivity) Phone.next(10000);
        // The view with id r stays hidden on this form.
        assertEquals(View.GONE, form.findViewById(R.id.r).getVisibility());
        View send = form.findViewById(R.id.withdraw);
        send.performClick();
        // Sending with no name, account or password gives the refine-your-information toast.
        assertEquals(form.getString(R.string.Please_continue_to_refine_your_withdrawal_informatio), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.name)).setText("Me");
        ((EditText) form.findViewById(R.id.number)).setText("me@alipay.example");
        ((EditText) form.findViewById(R.id.password)).setText("short");
        // Waits just over a second so that each send tap comes more than a second after the one
        // before.
        Thread.sleep(1001);
        send.performClick();
        // A password of "short" is turned down with the digits-password toast, before anything
        // reaches the server.
        assertEquals(form.getString(R.string.digits_password), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.password)).setText(PW);
        Thread.sleep(1001);
        send.performClick();
        // The summary is read again after the send, and the profit drops from 60.00 to 0.00.
        Phone.idleUntil(() -> text(v, R.id.profit).equals("0.00"), 10000);
        // Exactly one withdrawal is recorded, with the payout type, the account typed into the
        // form, and the whole 60.00 profit.
        assertEquals(1, server.withdrawals(me).size());
        JSONObject w = server.withdrawals(me).get(0);
        assertEquals("alipay", w.getString("type"));
        assertEquals("me@alipay.example", w.getString("account_name"));
        assertEquals("60.00", w.getString("money"));
        assertTrue(form.isFinishing());
        assertEquals(form.getString(R.string.The_withdrawal_is_under_review), ShadowToast.getTextOfLatestToast());
    }
}
