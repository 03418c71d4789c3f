/*
 * Robolectric test of the scan recharge screen. It orders 30, chooses the Alipay scan entry and
 * checks the QR picture URL passed to ChargeByScanActivity. It then waits for the picture to load,
 * taps save, and checks the saved file and the media scan broadcast for it.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.obmetro.kl.activity.ChargeByScanActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubserver.Phone;

/** Recharge by scan: the order's QR picture is shown and saved to /sdcard/picture with a media scan. */
public class ChargeByScanTest extends BuyBase {

    @Test
    public void qrPictureOfTheOrderIsShownAndSaved() throws Exception {
        signIn();
        choose(order("30"), "支付宝扫码");
        Activity scan = nextOverMain();
        assertTrue(scan instanceof ChargeByScanActivity);
        // The picture URL is built from the server's base URL, the order's pid and the suffix
        // _alipay.png.
        assertEquals(server.url() + "/static/qr/" + newestPid() + "_alipay.png", scan.getIntent().getStringExtra("scan"));
        ImageView picture = scan.findViewById(R.id.scan);
        // Waits until the picture is loaded into the view before saving.
        Phone.idleUntil(() -> picture.getDrawable() != null, 10000);

        scan.findViewById(R.id.save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Exactly one file must be under the picture folder of external storage, with a five-digit
        // .png name and non-empty content.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "picture").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("[0-9]{5}\\.png") && saved[0].length() > 0);
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast must be the media scan request, and its data the saved file's URI.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, last.getAction());
        assertEquals(Uri.fromFile(saved[0]), last.getData());
    }
}
