/*
 * Checks the update offer made at start-up against version fields set in the stub server's config.
 * Each test sets version_int, the "2.0" version label and version_force, starts the app, waits for
 * the user info to load, and then reads the latest alert dialog. A newer version_int must bring a
 * dialog whose positive button downloads the server's APK. A forced update can't be cancelled, and
 * an equal version shows no dialog.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obmetro.kl.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.Phone;

/** Version check at start: a newer version_int offers the APK at android_addr, forced when version_force is "1". */
public class UpdateTest extends AccountBase {

    /**
     * Returns the latest alert dialog, or null when none was shown; the no-update test relies on
     * that null.
     */
    AlertDialog startWithServerVersion(int versionInt, String force) throws Exception {
        server.config().put("version_int", versionInt);
        server.config().put("version", "2.0");
        server.config().put("version_force", force);
        main = (MainActivity) startApp();
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null, 10000);
        Phone.idleUntil(() -> true, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives the first file in dir whose name starts with "okcn", or null when the directory can't
     * be listed or nothing matches.
     */
    static File apk(File dir) {
        File[] f = dir.listFiles((d, name) -> name.startsWith("okcn"));
        return f == null || f.length == 0 ? null : f[0];
    }

    @Test
    public void newerVersionOffersTheApkAndDownloadsIt() throws Exception {
        AlertDialog update = startWithServerVersion(2, "0");
        // The title is the resource text followed by the server's version label, so it ends in
        // "2.0".
        assertEquals(main.getString(R.string.Discover_new_version) + "2.0", Shadows.shadowOf(update).getTitle());
        assertTrue(Shadows.shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = main.getExternalFilesDir(null);
        // The wait ends once the file exists and is non-empty; its bytes are then compared with a
        // fresh fetch of /download/app.apk.
        Phone.idleUntil(() -> apk(dir) != null && apk(dir).length() > 0, 10000);
        try (InputStream served = new URL(server.url() + "/download/app.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk(dir).toPath()));
        }
    }

    @Test
    public void forcedUpdateCanNotBeSkipped() throws Exception {
        AlertDialog update = startWithServerVersion(2, "1");
        // With version_force "1" the dialog can't be dismissed, and its negative button is hidden.
        assertFalse(Shadows.shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noUpdateUnlessTheServerVersionIsNewer() throws Exception {
        // version_int 1 gives no dialog even when the update is forced, while 2 does, so the app's
        // own number is at least 1 and below 2.
        assertNull(startWithServerVersion(1, "1"));
    }
}
