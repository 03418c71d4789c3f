/*
 * Tests the withdrawal records list against the stub server: twelve withdrawals fill a first page
 * of 10 and a second of 2, each page's rows are inserted once, the oldest withdrawal is refused
 * and shows its reason in its row and in a dialog, and a failed first page is loaded by the next
 * pull.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Phone;

/** Withdrawal records: the empty label, pages of 10, each page once, a refused one tells its reason, a failed first page. */
public class WithdrawalRecordsTest extends EarnBase {

    /** A fan of mine pays a plan and I withdraw my share of it, 10.00, the lowest withdrawal. */
    void withdraw(int fan) throws Exception {
        // The fan's payment is what makes my share exist, so each withdraw call is preceded by
        // one.
        pays(fan, "50");
        call(server.tokenFor(me), "", "/api/user/withdraw", "{\"type\":\"alipay\",\"name\":\"Me\",\"account_name\":\"me@alipay.example\",\"passwd\":\"" + PW + "\"}");
    }

    @Test
    public void recordsArePagedOnceEachAndARefusedOneShowsItsReason() throws Exception {
        Activity screen = emptyRecords(R.id.withdrawal_button);
        int fan = fan(me);
        for (int i = 0; i < 12; i++) withdraw(fan);
        server.setWithdrawStatus(1, 0, "账号有误");  // the oldest: the last row, on page 2
        pull(screen, false, 10);
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());
        RecyclerView info = screen.findViewById(R.id.info);
        // A one-element array lets the anonymous observer add to a count the test reads later; it
        // sees only inserts made after it is registered.
        int[] told = {0};
        info.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int from, int count) {
                told[0] += count;
            }
        });
        // Loading page 2 must insert just its 2 rows; rows inserted twice would show here as a
        // count above 2.
        pull(screen, true, 12);
        assertEquals("rows the list is told were added", 2, told[0]);
        // Goes back to 10 rows and loads page 2 again, so the refused row is checked after a
        // second load as well.
        pull(screen, false, 10);
        pull(screen, true, 12);
        // Position 11 is the twelfth and oldest row; scrolling binds it later, so the test waits
        // up to 10 s for its view holder.
        info.scrollToPosition(11);
        Phone.idleUntil(() -> info.findViewHolderForAdapterPosition(11) != null, 10000);
        View last = info.findViewHolderForAdapterPosition(11).itemView;
        assertEquals(screen.getString(R.string.processed_failed) + "：账号有误", text(last, R.id.status));
        last.performClick();
        assertEquals("账号有误", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void aFailedFirstPageComesWithTheNextPullDownOrUp() throws Exception {
        View tab = moneyTab(null);
        withdraw(fan(me));
        failedFirstPageComesWithTheNextPull(tab, R.id.withdrawal_button, "/api/user/withdrawList");
    }
}
