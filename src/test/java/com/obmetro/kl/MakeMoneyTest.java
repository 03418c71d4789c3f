/*
 * Tests the make-money tab against the stub server's earnings: the summary after referral payments
 * and a pull to refresh, the newbie guide showing once, withdraw methods taken from the server's
 * list once income reaches the lowest amount, and a single receiver for the refresh broadcast
 * after the screen is recreated. guides counts views in the main window that carry the guide text,
 * and payList returns the withdraw popup's list only while that popup is showing.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.WithdrawMoneyActivity;
import com.obmetro.kl.model.FirstNodeModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Phone;

/** The make money tab: the summary, pull to refresh, the newbie guide, the withdraw methods. */
public class MakeMoneyTest extends EarnBase {

    @Test
    public void summaryShowsReferralIncomeOnPullToRefreshAndGuideShowsOnce() throws Exception {
        View v = moneyTab(null);
        assertEquals("0.00", text(v, R.id.profit));
        assertEquals(1, guides());
        int fan = fan(me);
        pays(fan, "30");          // 20 % of 30 from a fan
        pays(fan(fan), "50");     // 10 % of 50 from a fan's fan
        refresh(v);
        // 20 % of 30 is 6.00 and 10 % of 50 is 5.00, so once the refresh lands all four figures
        // read 11.00.
        Phone.idleUntil(() -> text(v, R.id.profit).equals("11.00"), 10000);
        for (int id : new int[]{R.id.profit_today, R.id.profit_month, R.id.profit_total})
            assertEquals("11.00", text(v, id));
        // Both new fans joined today, the direct one and the second-level one, so today's count is
        // 2.
        assertEquals("2", text(v, R.id.fans_today));
        // Leaving the tab and coming back must not add a guide; after one pass of the main thread
        // it still counts 1.
        tabButton(R.id.home).performClick();
        tabButton(R.id.money).performClick();
        Phone.idleUntil(() -> true, 1000);  // one pass of the main thread
        assertEquals(1, guides());
    }

    @Test
    public void guideShowsWhenTheMainScreenOpensOnTheTab() throws Exception {
        main = signIn(server.createUser("me@example.com", PW, null));
        // The id extra 2 opens the main screen straight on this tab, and the guide must show
        // without any tab tap.
        main = (MainActivity) Phone.start(new Intent(main, MainActivity.class).putExtra("id", 2));
        Phone.idleUntil(() -> true, 1000);  // one pass of the main thread
        assertEquals(1, guides());
    }

    @Test
    public void withdrawOffersTheServersMethodsFromTheLowestAmountOn() throws Exception {
        // Two methods and a lowest withdrawal of 6, which a single payment of 30 at 20 % reaches
        // exactly; with no income, the first tap only toasts and opens no popup.
        server.earn().put("withdraw_type", "bank,paypal");
        server.earn().put("lowest_withdraw", 6);
        View v = moneyTab(null);
        v.findViewById(R.id.withdraw).performClick();
        assertEquals(main.getString(R.string.fuel), ShadowToast.getTextOfLatestToast());
        assertNull(payList());
        pays(fan(me), "30");
        refresh(v);
        Phone.idleUntil(() -> text(v, R.id.profit).equals("6.00"), 10000);
        v.findViewById(R.id.withdraw).performClick();
        ListView list = payList();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((FirstNodeModel) list.getItemAtPosition(i)).getName());
        assertEquals(Arrays.asList(main.getString(R.string.Bank_withdrawing), main.getString(R.string.Paypal_withdrawing)), names);
        // Position 0 is the first method; a null view works because the list dispatches the click
        // by position.
        list.performItemClick(null, 0, 0);
        WithdrawMoneyActivity form = (WithdrawMoneyActivity) Phone.next(10000);
        assertEquals(View.VISIBLE, form.findViewById(R.id.r).getVisibility());
        ((EditText) form.findViewById(R.id.name)).setText("Me");
        ((EditText) form.findViewById(R.id.number)).setText("6222");
        ((EditText) form.findViewById(R.id.password)).setText(PW);
        form.findViewById(R.id.withdraw).performClick();
        // Even with name, number and password filled in, the tap ends in the
        // refine-your-information toast and the form stays open.
        assertEquals(form.getString(R.string.Please_continue_to_refine_your_withdrawal_informatio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenKeepsOneReceiverForTheRefreshBroadcast() throws Exception {
        moneyTab(null);
        main.recreate(); // as a turn of the phone does
        Phone.idleUntil(() -> main.isDestroyed(), 5000);
        // Once the old activity is destroyed, exactly one receiver for the refresh action must
        // remain.
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("refreshmakeMoneyModeldata")).size());
    }

    /** The withdraw method list, if its popup is showing. */
    static ListView payList() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing keeps a closed popup from
        // counting; null means no popup is showing.
        return d != null && d.isShowing() ? d.findViewById(R.id.pay_list) : null;
    }

    /**
     * findViewsWithText matches views whose text contains the guide string, so 0 means hidden and
     * 2 would mean shown twice.
     */
    int guides() {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.guide_invite), View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }
}
