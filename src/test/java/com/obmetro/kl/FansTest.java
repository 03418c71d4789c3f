/*
 * Drives the fans screen from the money tab against the stub server: builds a referral tree, opens
 * the team screen and checks the inviter, the per-level tabs with their figures, and paging of the
 * first level's list. page and count read a pager fragment's view and its list's row count; page
 * polls because a fragment's view is null until it exists.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obmetro.kl.activity.ProxyActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;

import stubserver.Phone;

/** Fans: the tree summary, one tab per level with its figures, and each level's further pages. */
public class FansTest extends EarnBase {

    @Test
    public void fansScreenShowsEachLevelAndLoadsFurtherPages() throws Exception {
        int boss = server.createUser("boss@example.com", PW, null);
        View v = moneyTab(server.inviteCode(boss));
        // Twelve fans here plus the one that fan(fan(me)) creates give 13 level-1 fans and, with
        // its own fan, 14 people in all.
        for (int i = 0; i < 12; i++) fan(me);
        pays(fan(fan(me)), "50");  // a level-2 fan (the 13th level-1 fan invited it) pays: 10 % of 50
        ProxyActivity screen = (ProxyActivity) open(v.findViewById(R.id.team_button));
        Phone.idleUntil(() -> text(screen, R.id.people).endsWith("14人"), 10000);
        assertEquals("我的邀请人：boss@example.com", text(screen, R.id.parent_name));
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("二级", pager.getAdapter().getPageTitle(1));
        View first = page(pager, 0), second = page(pager, 1);
        assertEquals("总人数\n13", text(first, R.id.fans_total_num));
        assertEquals("累计收益\n5.00", text(second, R.id.fans_total_get));
        assertEquals(1, count(second));
        // Only 10 of the 13 level-1 fans arrive in the first load; the load-more below brings the
        // other 3.
        assertEquals(10, count(first));
        SmartRefreshLayout more = first.findViewById(R.id.refreshLayout);
        more.performLoadmore();
        // Waits for any change from 10 rather than for 13, so a wrong count fails at the assert
        // below instead of timing out.
        Phone.idleUntil(() -> count(first) != 10, 10000);
        assertEquals(13, count(first));
    }

    static View page(ViewPager pager, int i) throws InterruptedException {
        View[] v = new View[1];
        // getView stays null until the fragment's view exists, so this polls for up to 10 s; the
        // one-element array carries the view out of the lambda, which can't assign a local.
        Phone.idleUntil(() -> (v[0] = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView()) != null, 10000);
        return v[0];
    }

    /**
     * The adapter's item count, that is the rows loaded so far, not the rows laid out.
     */
    static int count(View page) {
        return ((RecyclerView) page.findViewById(R.id.info)).getAdapter().getItemCount();
    }
}
