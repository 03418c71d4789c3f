package stubserver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Paths;

/**
 * The start (README): runs the backend's stand-in, then the app in Robolectric from its launcher
 * activity, follows it to the screen it arrives at, prints that screen's name and saves a PNG of
 * it (target/start.png). Run through surefire so Robolectric hosts it: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VpnHost.ShadowBuilder.class, VpnHost.ShadowLocalSocket.class, VpnHost.ShadowInetPton.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(Integer.getInteger("kl.port", 8443), Paths.get("stubs/server/seed.json"));
        System.setProperty("kl.url", server.url());
        System.setProperty("kl.searchUrl", server.searchUrl());
        // the VPN's programs and DNS upstream, on this machine
        VpnHost.installPrograms();
        VpnHost.Dns dns = new VpnHost.Dns();
        System.setProperty("kl.dns", "127.0.0.1");
        System.setProperty("kl.dnsPort", String.valueOf(dns.port()));
        try {
            Activity screen = Phone.launch();
            // follow the app until it stops starting activities for a few seconds
            while (true) {
                try {
                    screen = Phone.next(5000);
                } catch (AssertionError settled) {
                    break;
                }
            }
            File png = Phone.screenshot(screen, new File("target/start.png"));
            System.out.println("screen: " + screen.getClass().getName() + " -> " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
