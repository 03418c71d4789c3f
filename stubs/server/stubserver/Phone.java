package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the phone around the app under Robolectric, its host here: starts the activity the
 * manifest marks as launcher, runs the main thread, and brings up each activity the app starts, as
 * the system's activity manager would. Also draws a screen into a PNG.
 */
public final class Phone {

    private Phone() {
    }

    /** Starts the launcher activity of the installed app, as a tap on its icon does. */
    public static Activity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        trustServerCa();
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * This phone has the CA that issued the stand-in server's certificate (src/main/assets/ca.cer)
     * installed as a system CA, so plain HTTPS loads (Glide's pictures, OkHttp clients built
     * without the app's pin: ad and update downloads) reach the server as the app's OkGo client does.
     */
    private static void trustServerCa() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null);
        try (InputStream in = new FileInputStream("src/main/assets/ca.cer")) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) { // the default trust of OkHttp clients
            File store = File.createTempFile("phone-ca", ".p12");
            store.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(store)) {
                ks.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", ks.getType());
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Runs the main thread until the app starts another activity, then brings that one up. */
    public static Activity next(long timeoutMs) throws Exception {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, timeoutMs);
        return start(started[0]);
    }

    /** Runs the main thread (network answers arrive on it) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Draws what the activity's window shows into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
