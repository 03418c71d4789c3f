/*
 * Checks WebViewActivity and the app's own link schemes by feeding urls straight to each web
 * view's client, as a tap in the page would. After each tap, loaded() tells whether the page
 * loaded the url itself, and screen() tells which screen or outside view it asked to start. The
 * tests cover the FAQ page from the My tab, the pay and refresh links that fetch the user again,
 * and the home ad strip's in, out and remove links.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obmetro.kl.activity.ChargeByCardActivity;
import com.obmetro.kl.activity.InvitationActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.activity.WithdrawalRecordActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubserver.Phone;

/** Web pages: WebViewActivity loads its url, and the app's own link schemes (WebUrlIntercept, the home ad strip). */
public class WebPagesTest extends AccountBase {

    /** The page follows a link, as a tap in it does. */
    static void tap(WebView page, String url) {
        // The client's return value is ignored; the tests judge the outcome only by what was
        // loaded, started, toasted or finished.
        page.getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    static String loaded(WebView page) {
        return Shadows.shadowOf(page).getLastLoadedUrl();
    }

    /**
     * Starts WebViewActivity with the given url and an empty title, and returns its web view.
     */
    WebView page(String url) throws Exception {
        return Phone.start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "")).findViewById(R.id.web_view);
    }

    /**
     * Names the next started intent: for an explicit intent, its class plus any "url" extra after
     * a space; otherwise its action and data, e.g. "android.intent.action.VIEW " followed by the
     * url.
     */
    static String screen() {
        Intent i = started();
        return i.getComponent() == null ? i.getAction() + " " + i.getDataString() : i.getComponent().getClassName()
                + (i.hasExtra("url") ? " " + i.getStringExtra("url") : "");
    }

    @Test
    public void pageLoadsItsUrlAndPageLinksOpenTheAppsScreens() throws Exception {
        signIn();
        myTab().findViewById(R.id.problem).performClick();
        WebViewActivity faq = (WebViewActivity) Phone.next(5000);
        WebView page = faq.findViewById(R.id.web_view);
        // The FAQ item on the My tab opens the FAQ page under Config.url, titled with the
        // common-problem text.
        assertEquals(Config.url + "/wap/faq.html", loaded(page));
        assertEquals(main.getString(R.string.common_problem), text(faq, R.id.web_title));
        // An ordinary link to a page under Config.url is loaded in the same web view.
        tap(page, Config.url + "/wap/tos.html");
        assertEquals(Config.url + "/wap/tos.html", loaded(page));

        String web = WebViewActivity.class.getName() + " " + Config.url;
        // Each pair is a link and the screen() text it must start; the ticket and spring pages get
        // the signed-in token appended.
        String[][] links = {
                {"page://ticket", web + "/wap/ticket.html?token=" + StartPageActivity.token},
                {"activity://spring", web + "/wap/spring.html?token=" + StartPageActivity.token},
                {"page://invite", InvitationActivity.class.getName()},
                {"page://pointcard", ChargeByCardActivity.class.getName()},
                {"page://withdraw", WithdrawalRecordActivity.class.getName()},
                {"page://register", RegisterActivity.class.getName()}};
        for (String[] link : links) {
            tap(page, link[0]);
            assertEquals(link[1], screen());
        }
        // The buy, earn and my links switch the main pager to pages 1, 2 and 3, which is i + 1.
        String[] tabs = {"page://buy", "page://earn", "page://my"};
        for (int i = 0; i < tabs.length; i++) {
            tap(page, tabs[i]);
            assertEquals(i + 1, MainActivity.viewPager.getCurrentItem());
        }
        // An outside link while no node is connected shows a toast, starts nothing, and leaves the
        // page open.
        tap(page, "https://t.me/group");
        assertEquals("请连接节点后重试", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertFalse(faq.isFinishing());
        // A mailto link is loaded by the page itself rather than sent to another app.
        tap(page, "mailto:help@example.com");
        assertEquals("mailto:help@example.com", loaded(page));
        tap(page, "page://cancel");
        assertTrue(faq.isFinishing());
    }

    @Test
    public void payAndRefreshLinksFetchTheUserAgain() throws Exception {
        signIn();
        pays(me, "30");
        WebView pay = page(Config.url + "/wap/pay.html");
        tap(pay, "pay://success");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(((WebViewActivity) pay.getContext()).isFinishing());
        Phone.idleUntil(() -> MainActivity.getUserInfoModel.getClass_() == 1, 10000);

        pays(me, "80");
        WebView earn = page(Config.url + "/wap/earn.html");
        tap(earn, "refresh://user");
        Phone.idleUntil(() -> MainActivity.getUserInfoModel.getE_class() == 1, 10000);
        assertFalse(((WebViewActivity) earn.getContext()).isFinishing());

        tap(earn, "pay://fail");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(((WebViewActivity) earn.getContext()).isFinishing());
        WebView cancel = page(Config.url + "/wap/pay.html");
        tap(cancel, "pay://cancel");
        assertTrue(((WebViewActivity) cancel.getContext()).isFinishing());
        WebView shop = page(Config.url + "/wap/pay.html");
        tap(shop, "page://success");
        assertTrue(((WebViewActivity) shop.getContext()).isFinishing());
        assertEquals(Config.url + "/redirect/shopping", loaded(MainActivity.register));
    }

    @Test
    public void homeAdStripOpensInAndOutLinks() throws Exception {
        signIn();
        WebView strip = HomeFragment.banner1;
        // The strip loads the ad index page with the signed-in token.
        assertEquals(Config.url + "/wap/ad_index.html?token=" + StartPageActivity.token, loaded(strip));
        forget();
        String ad = Config.url + "/wap/ad.html";
        tap(strip, "in:///wap/ad.html");
        assertEquals(WebViewActivity.class.getName() + " " + ad, screen());
        tap(strip, "in://" + ad.replace("://", "_"));
        assertEquals(WebViewActivity.class.getName() + " " + ad, screen());
        tap(strip, "out://" + ad.replace("://", "_"));
        assertEquals(Intent.ACTION_VIEW + " " + ad, screen());
        tap(strip, "out:///wap/ad.html");
        assertEquals(Intent.ACTION_VIEW + " " + ad, screen());
        tap(strip, "page://my");
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        // A link with the remove scheme hides the strip.
        tap(strip, "remove:strip");
        assertEquals(View.GONE, strip.getVisibility());
    }
}
