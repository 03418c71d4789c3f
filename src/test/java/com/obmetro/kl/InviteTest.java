/*
 * Walks the invite flow from the money tab. The face-to-face screen's QR image is decoded back to
 * the registration link built from the server's invite code, the poster screen copies the code and
 * saves an image file, and the home tab's share button opens the poster screen. qr turns a
 * bitmap's pixels into a ZXing luminance source and decodes it, so the test checks what the image
 * encodes rather than how it looks.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.PosterActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.Phone;

/** Invite: the link as a QR code face to face, the code copied, a poster saved, share from home. */
public class InviteTest extends EarnBase {

    @Test
    public void inviteScreensShowTheLinkAsQrCopyTheCodeAndSaveAPoster() throws Exception {
        View v = moneyTab(null);
        // Waits up to 10 s for both static models to be filled before any invite screen opens.
        Phone.idleUntil(() -> HomeFragment.sharemodel != null && MainActivity.getUserInfoModel != null, 10000);
        String code = server.inviteCode(me), link = server.url() + "/redirect/register?code=" + code;
        Activity invite = open(v.findViewById(R.id.invitation_button));
        Activity face = open(invite.findViewById(R.id.face));
        assertEquals(link, qr(((BitmapDrawable) ((ImageView) face.findViewById(R.id.qr)).getDrawable()).getBitmap()));
        Activity poster = open(invite.findViewById(R.id.poster));
        // Polls until the save button has a click listener; a click before then would run no
        // handler.
        Phone.idleUntil(() -> poster.findViewById(R.id.save).hasOnClickListeners(), 10000);
        poster.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) poster.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text wraps the code in two # signs on each side, e.g. ##ABC## for code ABC.
        assertEquals("##" + code + "##", clip.getPrimaryClip().getItemAt(0).coerceToText(poster).toString());
        assertEquals(poster.getString(R.string.Link_copied), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "picture");
        poster.findViewById(R.id.save).performClick();
        // Polls until exactly one non-empty file is in the picture folder; any file already there
        // keeps the count above 1 and the wait times out.
        Phone.idleUntil(() -> dir.list() != null && dir.list().length == 1 && dir.listFiles()[0].length() > 0, 10000);
        assertTrue(dir.list()[0].endsWith(".png"));
        tabButton(R.id.home).performClick();
        assertTrue(open(main.findViewById(R.id.share)) instanceof PosterActivity);
    }

    static String qr(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // getPixels fills px row by row with stride w; HybridBinarizer thresholds it, and
        // QRCodeReader throws if it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }
}
