/*
 * Tests the My tab against the stub server. For a signed-in user it checks the e-mail, the balance
 * and the plan rows, which appear after a pull to refresh once plans are bought. It then checks a
 * table of rows, each of which opens a web page or another screen, and checks that a tourist is
 * sent to register. Each tap's launched intent is read with started() and is checked either by
 * class name or by its url extra.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obmetro.kl.activity.BuyRecordActivity;
import com.obmetro.kl.activity.ChargeByCardActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.SetterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.activity.WithdrawalRecordActivity;
import com.obmetro.kl.tools.Config;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.text.SimpleDateFormat;

import stubserver.Phone;

/** The My tab: the account overview, pull to refresh, and the rows that open other screens. */
public class MyTabTest extends AccountBase {

    @Test
    public void showsTheAccountAndPullToRefreshShowsNewPlans() throws Exception {
        signIn();
        View my = myTab();
        Phone.idleUntil(() -> text(my, R.id.user).equals("me@example.com"), 10000);
        assertEquals("me@example.com", text(my, R.id.email));
        assertEquals("￥0.00", text(my, R.id.money));
        // Before any purchase the balance is zero and both plan rows are hidden.
        assertEquals(View.GONE, my.findViewById(R.id.Exwallet).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.viptext).getVisibility());

        // 80 and 30 buy the exclusive and the VIP plan, the amounts LineJobs notes from seed.json.
        pays(me, "80");
        pays(me, "30");
        ((SmartRefreshLayout) my.findViewById(R.id.refreshLayout)).performRefresh();
        // The exclusive row turning visible marks the refreshed data as arrived.
        Phone.idleUntil(() -> my.findViewById(R.id.Exwallet).getVisibility() == View.VISIBLE, 10000);
        JSONObject info = server.userInfo(me);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ");
        String expire = main.getString(R.string.expire);
        assertEquals(main.getString(R.string.Exclusive_member), text(my, R.id.vip_text));
        assertEquals("2" + main.getString(R.string.an), text(my, R.id.Exnumber));
        // Expiry times come from the server in seconds, so ×1000 gives the milliseconds
        // SimpleDateFormat expects; the pattern's trailing space separates the date from the
        // expire label.
        assertEquals(day.format(info.getLongValue("e_class_expire") * 1000) + expire, text(my, R.id.Exvip));
        assertEquals(View.VISIBLE, my.findViewById(R.id.viptext).getVisibility());
        assertEquals(day.format(info.getLongValue("class_expire") * 1000) + expire, text(my, R.id.time));
        assertEquals(1, MainActivity.getUserInfoModel.getClass_());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        signIn();
        View my = myTab();
        forget();
        String base = Config.url;
        // Each pair holds a row id and either the address WebViewActivity must get in its url
        // extra or the activity class that must start; only the work-order address carries the
        // token.
        Object[][] rows = {
                {R.id.problem, base + "/wap/faq.html"},
                {R.id.workOrder, base + "/wap/ticket.html?token=" + StartPageActivity.token},
                {R.id.contactService, base + "/wap/service.html"},
                {R.id.serviceGroup, base + "/wap/telegram.html"},
                {R.id.subscriberEmail, base + "/wap/subscribe.html"},
                {R.id.suggestion, base + "/wap/suggestion.html"},
                {R.id.emergencyAccess, base + "/wap/exit.html"},
                {R.id.buyrecord, BuyRecordActivity.class},
                {R.id.withdrawal, WithdrawalRecordActivity.class},
                {R.id.dianka, ChargeByCardActivity.class},
                {R.id.set, SetterActivity.class},
                {R.id.head, SetterActivity.class}};
        for (Object[] row : rows) {
            my.findViewById((Integer) row[0]).performClick();
            Intent i = started();
            if (row[1] instanceof Class) {
                assertEquals(((Class<?>) row[1]).getName(), i.getComponent().getClassName());
            } else {
                assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
                assertEquals(row[1], i.getStringExtra("url"));
            }
        }
        my.findViewById(R.id.wallet).performClick();
        // The wallet row starts no screen; instead it moves the main pager to page 1.
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        my.findViewById(R.id.personal).performClick();
        // For a signed-in user the personal row starts nothing.
        assertNull(started());
    }

    @Test
    public void touristIsSentToBindAnEmail() throws Exception {
        main = (MainActivity) startApp();
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null, 10000);
        View my = myTab();
        forget();
        // Started without signing in, both rows send the tourist to RegisterActivity with the id
        // extra 1.
        for (int row : new int[]{R.id.set, R.id.head}) { // personal: RegisterTest
            my.findViewById(row).performClick();
            Intent i = started();
            assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(1, i.getIntExtra("id", 0));
        }
    }
}
