/*
 * Runs the signed-in app against the test server and checks the ads end to end: banner pictures
 * and slide taps, the popup's cached picture, local counters and their upload after a restart,
 * which queued ads the start button keeps, and that the welfare popup does not return.
 * startTapped() is the shared setup.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.obmetro.kl.activity.InvitationActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.AdsSuperModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.UploadAdInfoModel;
import com.obmetro.kl.tools.Config;
import com.youth.banner.Banner;
import com.youth.banner.holder.BannerImageHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubserver.Phone;

/** Ads: the home banner (/api/ads), popup ads (/api/adLink, cached, shown, counted, /api/uploadAdInfo), the welfare popup. */
public class AdsTest extends AccountBase {

    /**
     * Reads an ad's local counter row by its it column; null before the app has saved one, which
     * is why the waits check for null first.
     */
    static UploadAdInfoModel counts(int ad) {
        List<UploadAdInfoModel> r = UploadAdInfoModel.find(UploadAdInfoModel.class, "it = ?", String.valueOf(ad));
        return r.isEmpty() ? null : r.get(0);
    }

    /** Signs in, waits for the start-up download of ad 3 and picks a line; the start button. */
    View startTapped() throws Exception {
        signIn();
        File cached = new File(main.getExternalCacheDir(), "3.png");
        // Both a non-empty 3.png in the external cache and an ok of 1 on ad 3's row are required
        // before going on.
        Phone.idleUntil(() -> cached.length() > 0 && counts(3) != null && counts(3).getOk() == 1, 10000);
        // Sets the chosen line directly on MainActivity instead of picking one on screen.
        MainActivity.DefaultNodeModel = new GetSecondNodeModel(1, 10001, "免费-01", "127.0.0.2", "免费", "", 0, 1, 0, 0, "free", 0, 0);
        return tab(HomeFragment.class).getView().findViewById(R.id.button_start);
    }

    static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void bannerShowsTheServersPicturesAndFollowsTheirLinks() throws Exception {
        signIn();
        Banner banner = tab(HomeFragment.class).getView().findViewById(R.id.banner);
        Phone.idleUntil(() -> banner.getAdapter() != null && banner.getRealCount() == 2, 10000);
        assertEquals(Config.url + "/static/banner/1.png", banner.getAdapter().getData(0));
        assertEquals(Config.url + "/static/banner/2.png", banner.getAdapter().getData(1));
        RecyclerView slides = (RecyclerView) banner.getViewPager2().getChildAt(0);
        // Waits until the first slide's picture has loaded as a bitmap, so the slides are bound
        // before they are tapped.
        Phone.idleUntil(() -> slides.getChildCount() > 0 && ((BannerImageHolder) slides.getChildViewHolder(slides.getChildAt(0)))
                .imageView.getDrawable() instanceof BitmapDrawable, 10000);
        // Clears screens asked for so far, so started() at the end sees only the third slide's
        // request.
        forget();
        banner.setCurrentItem(1, false);
        Phone.idleUntil(() -> banner.getCurrentItem() == 1, 5000);
        // Slide 1's link moves the main pager to page 1 rather than opening a screen.
        slides.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        banner.setCurrentItem(2, false);
        Phone.idleUntil(() -> slides.findViewHolderForAdapterPosition(2) != null, 5000);
        slides.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(InvitationActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void popupAdIsCachedAtStartShownToNonMembersAndItsCountsUploaded() throws Exception {
        // Done before sign-in, so the app never receives the removed ad.
        server.ads().remove(1);
        startTapped().performClick();
        PopupWindow ad = HomeFragment.adsPop;
        assertTrue(ad.isShowing());
        WebView page = ad.getContentView().findViewById(R.id.advertising);
        assertEquals("file:///android_asset/web/image.html", Shadows.shadowOf(page).getLastLoadedUrl());
        forget();
        ad.getContentView().findViewById(R.id.next).performClick();
        assertEquals(Config.url + "/wap/ad.html", started().getStringExtra("url"));
        ad.getContentView().findViewById(R.id.button_close).performClick();
        assertFalse(ad.isShowing());
        // Order is pop, finish, click, close: the ad was shown, clicked and closed once but never
        // counted as finished.
        assertEquals(Arrays.asList(1, 0, 1, 1), Arrays.asList(counts(3).getPop(), counts(3).getFinish(), counts(3).getClick(), counts(3).getClose()));

        restartApp();
        // On the next start the counts are uploaded; the server's pop_times reaching 1 marks the
        // upload.
        Phone.idleUntil(() -> server.adStats(3) != null && server.adStats(3).getIntValue("pop_times") == 1, 10000);
        JSONObject stats = server.adStats(3);
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(stats.getIntValue("finish_times"), stats.getIntValue("click_times"), stats.getIntValue("close_times")));
        // After the upload the local pop count drops to 0 while the row keeps ok at 1.
        Phone.idleUntil(() -> counts(3).getPop() == 0, 10000);
        assertEquals(1, counts(3).getOk());
    }

    @Test
    public void newAdIsCachedWhenTheAppIsOpenedAgainAfterItsMainScreenClosed() throws Exception {
        startTapped();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // Copies ad 0's fields into a new map so changing id and path leaves that entry untouched.
        JSONObject next = new JSONObject(new HashMap<>(server.ads().getJSONObject(0)));
        next.put("id", 5);
        next.put("path", "/static/ad/5.png");
        server.ads().add(next);
        Phone.launch();
        File cached = new File(main.getExternalCacheDir(), "5.png");
        // The reopen must fetch the list again and cache ad 5 the same way as ad 3.
        Phone.idleUntil(() -> cached.length() > 0 && counts(5) != null && counts(5).getOk() == 1, 10000);
    }

    /**
     * endTime is in epoch seconds, narrowed to int; every ad gets the same link page and an 800 by
     * 400 size.
     */
    static AdsSuperModel ad(int id, String type, String file, long endTime) {
        AdsSuperModel a = new AdsSuperModel();
        a.setId(id);
        a.setType(type);
        a.setName(file);
        a.setUrl(Config.url + "/wap/ad.html");
        a.setEnd_time((int) endTime);
        a.setH(400);
        a.setW(800);
        return a;
    }

    @Test
    public void onlyWebAdsAndDownloadedUnexpiredAdsAreShown() throws Exception {
        View start = startTapped();
        long now = System.currentTimeMillis() / 1000;
        // Empty files give ads 5, 6 and 7 a cached picture, so each is dropped for some other
        // reason.
        for (String f : new String[]{"5.png", "6.png", "7.png"})
            new FileOutputStream(new File(main.getExternalCacheDir(), f)).close();
        new UploadAdInfoModel(5, 1).save();
        new UploadAdInfoModel(7, 0).save();
        new UploadAdInfoModel(8, 1).save();
        AdsSuperModel web = ad(4, "web", "ad.html", now - 1), ready = ad(3, "image", "3.png", now + 60);
        // Kept: web ad 4 though expired, and ad 3 with its real download; dropped: 5 expired, 6 a
        // video, 7 whose row was saved with 0, 8 with no file.
        MainActivity.connect = new ArrayList<>(Arrays.asList(web, ready, ad(5, "image", "5.png", now - 1),
                ad(6, "video", "6.png", now + 60), ad(7, "image", "7.png", now + 60), ad(8, "image", "8.png", now + 60)));
        start.performClick();
        // The tap leaves only the two kept ads in MainActivity.connect, in their first order.
        assertEquals(Arrays.asList(web, ready), MainActivity.connect);
        assertTrue(HomeFragment.adsPop.isShowing());

        // Expired ad 5 and fileless ad 8 are both dropped, so the list empties and no popup
        // appears.
        MainActivity.connect = new ArrayList<>(Arrays.asList(ad(5, "image", "5.png", now - 1), ad(8, "image", "8.png", now + 60)));
        start.performClick();
        assertTrue(MainActivity.connect.isEmpty());
        assertFalse(HomeFragment.adsPop.isShowing());
    }

    @Test
    public void welfarePopupShowsOnlyWhileTheServerOffersIt() throws Exception {
        signIn();
        String welfare = main.getString(R.string.welfare);
        Phone.idleUntil(() -> latestPopup() != null && latestPopup().isShowing() && shows(latestPopup().getContentView(), welfare), 10000);
        PopupWindow first = latestPopup();
        first.dismiss();
        restartApp();
        // Waits until user info is loaded again and no HTTP call is still running before the popup
        // is compared.
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null
                && OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0, 10000);
        Phone.idleUntil(() -> true, 0);
        // The latest popup is still the dismissed one, so the restart opened no new welfare popup.
        assertSame(first, latestPopup());
    }
}
