package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Phone;

/** Withdrawal records: the empty label, pages of 10, each page once, and a refused one tells its reason. */
public class WithdrawalRecordsTest extends EarnBase {

    @Test
    public void recordsArePagedOnceEachAndARefusedOneShowsItsReason() throws Exception {
        Activity screen = emptyRecords(R.id.withdrawal_button);
        int fan = fan(me);
        for (int i = 0; i < 11; i++) {
            pays(fan, "50");      // 10.00, the lowest withdrawal
            call(server.tokenFor(me), "", "/api/user/withdraw", "{\"type\":\"alipay\",\"name\":\"Me\",\"account_name\":\"me@alipay.example\",\"passwd\":\"" + PW + "\"}");
        }
        server.setWithdrawStatus(1, 0, "账号有误");  // the oldest: the last row, on page 2
        pull(screen, false, 10);
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());
        pull(screen, true, 11);
        pull(screen, false, 10);
        pull(screen, true, 11);
        RecyclerView info = screen.findViewById(R.id.info);
        info.scrollToPosition(10);
        Phone.idleUntil(() -> info.findViewHolderForAdapterPosition(10) != null, 10000);
        View last = info.findViewHolderForAdapterPosition(10).itemView;
        assertEquals(screen.getString(R.string.processed_failed) + "：账号有误", text(last, R.id.status));
        last.performClick();
        assertEquals("账号有误", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }
}
