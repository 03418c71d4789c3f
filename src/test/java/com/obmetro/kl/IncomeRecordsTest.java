package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** Income records: the empty label, pages of 15, load-more appends the next, refresh starts again from the first; a failed first page comes with the next pull. */
public class IncomeRecordsTest extends EarnBase {

    @Test
    public void incomeRecordsArePagedWithRefreshAndLoadMoreUnderTheEmptyLabel() throws Exception {
        Activity screen = emptyRecords(R.id.profit_button);
        int fan = fan(me);
        for (int i = 0; i < 16; i++) pays(fan, "30");
        pull(screen, false, 15);
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());
        RecyclerView info = screen.findViewById(R.id.info);
        View row = info.getChildAt(0);
        assertEquals("+6.00元", text(row, R.id.payback_money));
        assertEquals("fan1@example.com", text(row, R.id.payback_user));
        pull(screen, true, 16);
        pull(screen, false, 15);
        pull(screen, true, 16);
    }

    @Test
    public void aFailedFirstPageComesWithTheNextPullDownOrUp() throws Exception {
        View tab = moneyTab(null);
        pays(fan(me), "30");
        failedFirstPageComesWithTheNextPull(tab, R.id.profit_button, "/api/earn/incomeList");
    }
}
