/*
 * Checks the settings screen of a signed-in user. openSettings opens it from the head row of the
 * my tab and keeps it in a field. pick taps the avatar row, then one option of its popup, and
 * returns the picker the screen asked for. The camera path delivers a bitmap directly. The gallery
 * path delivers a file, which then goes through a crop request before upload. The avatar counts as
 * shown once its image view holds a bitmap. The last test follows the agreement links and the
 * version page.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.SetterActivity;
import com.obmetro.kl.activity.VersionActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.tools.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Phone;

/** Settings: a new avatar (camera through PictureSelector, or gallery and crop), the agreements, the version page. */
public class SettingsTest extends AccountBase {

    /**
     * Set by openSettings; pick and every test read it, so openSettings must run first.
     */
    SetterActivity settings;

    View openSettings() throws Exception {
        signIn();
        View my = myTab();
        forget();
        my.findViewById(R.id.head).performClick();
        settings = (SetterActivity) Phone.next(5000);
        // The signed-in account's address, shown on the screen, confirms the right user's settings
        // opened.
        assertEquals("me@example.com", text(settings, R.id.email_text));
        return my;
    }

    /** Taps the avatar row, then this option of its popup; the picker asked for is returned. */
    ShadowActivity.IntentForResult pick(int option) {
        settings.findViewById(R.id.head).performClick();
        PopupWindow pop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(option).performClick();
        // Returns the picker intent the popup option asked for, so the test can answer it with
        // receiveResult.
        return Shadows.shadowOf(settings).getNextStartedActivityForResult();
    }

    /**
     * Writes an 8x8 JPEG at quality 90, creating missing parent folders, so the app has a real
     * image file to read.
     */
    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static boolean picture(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void cameraAvatarIsUploadedAndShownHereAndOnTheMyTab() throws Exception {
        View my = openSettings();
        ShadowActivity.IntentForResult camera = pick(R.id.tv_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answer carries a 64x48 bitmap in the "data" extra, with no file involved.
        Shadows.shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        // The upload has finished once the server stores a headimg path under /upload/head/. The
        // shared user model must then hold the same path.
        Phone.idleUntil(() -> server.userInfo(me).getString("headimg").startsWith("/upload/head/"), 10000);
        Phone.idleUntil(() -> picture(settings.getWindow().getDecorView(), R.id.imagehead), 10000);
        assertEquals(server.userInfo(me).getString("headimg"), MainActivity.getUserInfoModel.getHeadimg());

        settings.findViewById(R.id.button_return).performClick();
        assertTrue(settings.isFinishing());
        // The test moves away from index 3 and back before waiting for the my tab's head image to
        // become a bitmap.
        MainActivity.viewPager.setCurrentItem(0);
        MainActivity.viewPager.setCurrentItem(3);
        Phone.idleUntil(() -> picture(my, R.id.head), 10000);
    }

    @Test
    public void galleryPictureIsCroppedThenUploaded() throws Exception {
        openSettings();
        ShadowActivity.IntentForResult gallery = pick(R.id.tv_album);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.fromFile(jpeg(new File(settings.getCacheDir(), "picked.jpg")));
        Shadows.shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // A picked picture is not uploaded directly. The screen first asks for a crop of exactly
        // the picked file.
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        // The crop answer carries no data, so the cropped picture is put in place as image.jpg in
        // external storage before the answer arrives.
        jpeg(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        Shadows.shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        Phone.idleUntil(() -> server.userInfo(me).getString("headimg").startsWith("/upload/head/"), 10000);
        Phone.idleUntil(() -> picture(settings.getWindow().getDecorView(), R.id.imagehead), 10000);
    }

    @Test
    public void agreementsAndVersionPageOpen() throws Exception {
        openSettings();
        // The settings screen shows the version with a "V" prefix, and the version page shows it
        // after its own label.
        assertEquals("V" + Config.version, text(settings, R.id.version));
        settings.findViewById(R.id.userAgreement).performClick();
        // Both agreements open pages under Config.url, so they follow whichever base url is
        // current.
        assertEquals(Config.url + "/wap/tos.html", started().getStringExtra("url"));
        settings.findViewById(R.id.privacyAgreement).performClick();
        Intent privacy = started();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(Config.url + "/wap/privacy.html", privacy.getStringExtra("url"));
        settings.findViewById(R.id.update).performClick();
        VersionActivity version = (VersionActivity) Phone.next(5000);
        assertEquals("版本号 " + Config.version, text(version, R.id.version));
    }
}
