/*
 * Robolectric tests of buying a plan on the buy tab, run against the stub server. They place
 * orders through BuyBase, choose a method in the popup, open the pay page or WeChat, and come back
 * to the main screen. Since nextOverMain stops the main screen and back resumes it, each test
 * waits for MainActivity.getUserInfoModel to be replaced by a new object before it reads the order
 * state or the plan text. A separate test sends pay results to WXPayEntryActivity through the
 * WeChat SDK's message channel and reads the toast it shows.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import stubserver.Phone;

/** Buy a plan on the buy tab: order, methods, pay page, WeChat, and the order's state back in the app. */
public class BuyPlanTest extends BuyBase {

    @Test
    public void orderStaysUnpaidUntilPaidAndThenExtendsThePlan() throws Exception {
        // A new buyer with no plan, on the main screen.
        signIn();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.buy);
        TextView plan = main.findViewById(R.id.buy_plan);
        // Before any order the plan label reads as not a member.
        assertEquals("未开通会员", plan.getText().toString());

        // seed: alipay and wechat on, paypal off, no ysf picture
        ListView methods = order("30");
        // names joins the popup's entries with commas in list order, so both the set and the order
        // of the methods are checked.
        assertEquals("支付宝,微信支付,支付宝扫码,微信扫码", names(methods));
        // newestPid takes the first of the server's orders for the user, which is the order the
        // pay tap just made.
        String pid = newestPid();
        assertEquals("订单 " + pid + "：未支付", state());
        choose(methods, "支付宝");
        Activity page = nextOverMain();
        assertTrue(page instanceof WebViewActivity);
        // The page URL is built from the server's base URL, the order's pid and the method, here
        // alipay.
        assertEquals(server.url() + "/wap/pay.html?pid=" + pid + "&method=alipay", page.getIntent().getStringExtra("url"));
        // Kept only for an identity check: resuming the main screen reloads the user info, and the
        // new object shows that the reload is done.
        GetUserInfoModel before = MainActivity.getUserInfoModel;
        back(page);
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != before, 10000);
        assertEquals("订单 " + pid + "：未支付", state());
        // The page was left without paying, so the class stays 0 and the plan label is unchanged.
        assertEquals(0, MainActivity.getUserInfoModel.getClass_());
        assertEquals("未开通会员", plan.getText().toString());

        Thread.sleep(1100); // the pay button takes one tap a second
        methods = order("30");
        String paid = newestPid();
        choose(methods, "支付宝");
        page = nextOverMain();
        // Marked paid while the page is still on top, so the reload on return sees the paid state.
        assertTrue(server.markPaid(paid)); // the provider confirms the payment made on the page
        GetUserInfoModel unpaid = MainActivity.getUserInfoModel;
        back(page);
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != unpaid, 10000);
        assertEquals("订单 " + paid + "：已支付", state());
        assertEquals(1, MainActivity.getUserInfoModel.getClass_());
        // class_expire is in seconds, so the remaining seconds divided by 86400 and rounded gives
        // days; an expiry of now plus 2,592,000 seconds gives 30.
        assertEquals(30, Math.round((MainActivity.getUserInfoModel.getClass_expire() - System.currentTimeMillis() / 1000) / 86400.0));
        assertTrue(plan.getText().toString().startsWith("VIP "));
        // Paying the second order leaves the first one, pid, unpaid at status 0.
        assertEquals(0, server.order(pid).getIntValue("status"));
    }

    /**
     * Covers WeChat without the app installed, an amount the server rejects, and the plan label
     * for the exclusive plan.
     */
    @Test
    public void unknownAmountWechatWithoutTheAppAndTheExclusivePlanShown() throws Exception {
        signIn();
        ListView methods = order("30");
        choose(methods, "微信支付");
        // With no WeChat app on the device the app shows this toast and starts no screen.
        Phone.idleUntil(() -> "无法打开微信支付".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The order was still created with method wechat and stays unpaid.
        assertEquals("wechat", server.order(newestPid()).getString("method"));
        assertEquals(0, server.order(newestPid()).getIntValue("status"));

        Thread.sleep(1100);
        ((TextView) main.findViewById(R.id.buy_amount)).setText("31");
        main.findViewById(R.id.buy_pay).performClick();
        Phone.idleUntil(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, server.orders(user).size());

        pays(user, "80"); // the exclusive plan alone
        // started waits until the restarted app has loaded the user info that the 80 payment
        // changed.
        started(restartApp());
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.buy);
        // The exclusive expiry is in seconds, so it is multiplied by 1000 to get milliseconds and
        // formatted as a date followed by a space.
        assertEquals("独享 " + new SimpleDateFormat("yyyy-MM-dd ").format(MainActivity.getUserInfoModel.getE_class_expire() * 1000L) + "到期",
                ((TextView) main.findViewById(R.id.buy_plan)).getText().toString());
    }

    @Test
    public void payEntryShowsWhatWechatAnswers() throws Exception {
        // ERR_OK gives the success toast and a user cancel gives the failure toast.
        assertEquals("支付成功", wechatAnswers(BaseResp.ErrCode.ERR_OK));
        assertEquals("支付失败", wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL));
    }

    /** Sends a pay result to the app's entry as WeChat does, through the SDK's channel. */
    private String wechatAnswers(int errCode) throws Exception {
        // Builds a PayResp the way WeChat would, with an error code and a prepay id, and writes it
        // into a Bundle.
        Context app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wxP1";
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The channel's token key goes into the bundle alongside the response fields.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addresses the message to this app's WXPayEntryActivity.
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = b;
        // Clears earlier toasts so the text returned below comes only from this answer.
        ShadowToast.reset();
        assertTrue(MMessageActV2.send(app, args));
        Activity entry = Phone.next(5000);
        // The entry screen shows its toast and finishes itself at once.
        assertTrue(entry instanceof WXPayEntryActivity && entry.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
