package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.MakeMoneyFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.Phone;

/**
 * Base of the earnings tests: a registered user signed in on the make money tab, fans made on the
 * server, and referral income only from orders those fans place and the provider pays.
 */
abstract class EarnBase extends ServerTest {

    static final String PW = "password1";
    int me, fans;
    MainActivity main;
    MakeMoneyFragment tab;

    /** Signs a new user (invited by code, or null) in, starts the app and opens the make money tab. */
    View moneyTab(String code) throws Exception {
        me = server.createUser("me@example.com", PW, code);
        main = signIn(me);
        tabButton(R.id.money).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MakeMoneyFragment) tab = (MakeMoneyFragment) f;
        View v = tab.getView();
        Phone.idleUntil(() -> text(v, R.id.lowest_withdraw).contains("."), 10000);
        return v;
    }

    /** Opens a records screen of the make money tab while it has none: the empty label shows. */
    Activity emptyRecords(int button) throws Exception {
        Activity screen = open(moneyTab(null).findViewById(button));
        rows(screen, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata).getVisibility());
        return screen;
    }

    /** Opens the records screen of the tab's button twice, its first page failing: a pull down, then a pull up, loads its one row. */
    void failedFirstPageComesWithTheNextPull(View tab, int button, String path) throws Exception {
        for (boolean more : new boolean[]{false, true}) {
            server.failNext(path);
            Activity screen = open(tab.findViewById(button));
            Phone.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
            pull(screen, more, 1);
            screen.finish();
            Thread.sleep(1100); // the button takes one tap a second
        }
    }

    /** A button of the bottom navigation. */
    View tabButton(int id) {
        return main.findViewById(R.id.nav_view).findViewById(id);
    }

    /** A new user invited by the inviter. */
    int fan(int inviter) {
        return server.createUser("fan" + (++fans) + "@example.com", PW, server.inviteCode(inviter));
    }

    /** Pulls the make money tab down. */
    static void refresh(View tab) {
        ((SmartRefreshLayout) tab.findViewById(R.id.refreshLayout)).performRefresh();
    }

    /** Pulls the screen's list down, or up for the next page, and waits until it shows n rows. */
    static void pull(Activity a, boolean more, int n) throws InterruptedException {
        SmartRefreshLayout l = a.findViewById(R.id.refreshLayout);
        if (more) l.performLoadmore();
        else l.performRefresh();
        rows(a, n);
    }

    static void rows(Activity a, int n) throws InterruptedException {
        RecyclerView info = a.findViewById(R.id.info);
        Phone.idleUntil(() -> info.getAdapter() != null && info.getAdapter().getItemCount() == n, 10000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // a finish delayed by 1 ms
    }

    /** Taps the view and brings up the screen it starts. */
    static Activity open(View v) throws Exception {
        v.performClick();
        return Phone.next(10000);
    }
}
