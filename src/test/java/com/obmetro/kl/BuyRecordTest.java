/*
 * Robolectric tests of the buy records screen opened from the My tab. The first test sees the
 * empty state, adds a paid order on the server and pulls to refresh until one row appears, then
 * lays the list out to read that row's fields. The second test makes the screen's first load fail
 * and shows that a pull to refresh still loads the records.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obmetro.kl.activity.BuyRecordActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Phone;

/** Buy records from the My tab: empty at first, a paid order shows after pull to refresh, also when the first load failed. */
public class BuyRecordTest extends BuyBase {

    @Test
    public void paidOrderShowsAfterPullToRefresh() throws Exception {
        signIn();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.my);
        // Tapping the buy record entry starts BuyRecordActivity, which Phone.next brings up.
        main.findViewById(R.id.buyrecord).performClick();
        Activity records = Phone.next(10000);
        assertTrue(records instanceof BuyRecordActivity);
        RecyclerView list = records.findViewById(R.id.info);
        // The adapter is only set once the first load has answered.
        Phone.idleUntil(() -> list.getAdapter() != null, 10000);
        assertEquals(0, list.getAdapter().getItemCount());
        // With no rows, the no-data label is visible.
        assertEquals(View.VISIBLE, records.findViewById(R.id.nodata).getVisibility());

        // A paid 30 order now exists on the server, but the screen has not reloaded yet.
        pays(user, "30");
        String pid = newestPid();
        ((SmartRefreshLayout) records.findViewById(R.id.refreshLayout)).performRefresh();
        Phone.idleUntil(() -> list.getAdapter().getItemCount() == 1, 10000);
        // Once a row exists, the no-data label is gone.
        assertEquals(View.GONE, records.findViewById(R.id.nodata).getVisibility());
        // A RecyclerView makes no child views until it is measured and laid out; an exact 480 by
        // 800 gives room for the first row, so getChildAt(0) returns it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("VIP 1月", ((TextView) row.findViewById(R.id.buy_name)).getText().toString());
        // The amount shows with two decimals followed by the yuan sign.
        assertEquals("30.00元", ((TextView) row.findViewById(R.id.buy_money)).getText().toString());
        assertEquals("订单号：" + pid, ((TextView) row.findViewById(R.id.buy_tradeno)).getText().toString());
    }

    @Test
    public void pullToRefreshAfterAFailedFirstLoadShowsTheRecords() throws Exception {
        signIn();
        pays(user, "30");
        // Only the next request to the transaction path fails, which is the screen's first load;
        // the refresh afterwards succeeds.
        server.failNext("/api/record/transaction");
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.my);
        main.findViewById(R.id.buyrecord).performClick();
        Activity records = Phone.next(10000);
        // Waits for the loading dialog to close after the failure before pulling.
        Phone.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((SmartRefreshLayout) records.findViewById(R.id.refreshLayout)).performRefresh();
        RecyclerView list = records.findViewById(R.id.info);
        // The adapter may still be null after the failed load, so it is checked before its count.
        Phone.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000);
    }
}
