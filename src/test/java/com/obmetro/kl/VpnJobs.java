package com.obmetro.kl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.tools.vpn.HostsFile;
import com.obmetro.kl.tools.vpn.MyVPNService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Phone;
import stubserver.VpnHost;

/**
 * What the VPN tests share: the VPN's programs installed, its DNS upstream on this machine, a user
 * without a plan on the home screen with the free line, the mode popup, and the services the app
 * starts brought up as the system does (and ended after each test, which frees port 1133).
 */
@Config(shadows = {VpnHost.ShadowBuilder.class, VpnHost.ShadowLocalSocket.class, VpnHost.ShadowInetPton.class})
abstract class VpnJobs extends ServerTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    VpnHost.Dns dns;
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void vpnHost() throws Exception {
        VpnHost.installPrograms();
        dns = new VpnHost.Dns();
        MyVPNService.rmtDnsChinaAddr = "127.0.0.1";
        System.setProperty("kl.dnsPort", String.valueOf(dns.port()));
        HostsFile.map.clear();
    }

    @After
    public void endServices() {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        services.clear();
        dns.close();
    }

    /** Signs a user without a plan in, starts the app and waits for its home screen. */
    Activity home() throws Exception {
        return ready(signIn(server.createUser("vpn@example.com", "password1", null)));
    }

    /** The app's process ends, its services with it, and the app starts again on its stored data. */
    Activity restart() throws Exception {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        services.clear();
        return ready(restartApp());
    }

    /** Waits for the user, the app list and the node tables; the free line is the one chosen. */
    static Activity ready(Activity main) throws Exception {
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null && MainActivity.mutex
                && GetSecondNodeModel.count(GetSecondNodeModel.class, "free = ?", new String[]{"1"}) > 0, 20000);
        if (MainActivity.DefaultNodeModel == null) {
            MainActivity.DefaultNodeModel = GetSecondNodeModel.find(GetSecondNodeModel.class, "free = ?", "1").get(0);
        }
        return main;
    }

    /** An app the user installed. */
    static void install(String packageName, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = packageName;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = packageName;
        p.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app().getPackageManager()).installPackage(p);
    }

    /** Opens the home screen's mode popup. */
    static Dialog modes(Activity main) {
        main.findViewById(R.id.selecttype).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static String label(Activity main) {
        return ((TextView) main.findViewById(R.id.selecttype_text)).getText().toString();
    }

    static String button(Activity main) {
        return ((TextView) main.findViewById(R.id.text_start)).getText().toString();
    }

    /** Taps start, grants the system's VPN consent and brings up the service the app starts. */
    MyVPNService connect(Activity main) throws Exception {
        main.findViewById(R.id.button_start).performClick();
        consent(main);
        MyVPNService vpn = started(MyVPNService.class);
        settle(600);
        return vpn;
    }

    /** The user grants the system's VPN consent screen the app opened. */
    static void consent(Activity main) {
        ShadowActivity screen = Shadows.shadowOf(main);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    /** Brings up the service the app asked the system to start, as the system does. */
    <T extends Service> T started(Class<T> c) throws Exception {
        Intent[] intent = new Intent[1];
        Phone.idleUntil(() -> (intent[0] = Shadows.shadowOf(app()).getNextStartedService()) != null, 5000);
        assertEquals(c.getName(), intent[0].getComponent().getClassName());
        ServiceController<T> s = Robolectric.buildService(c, intent[0]).create();
        services.add(s);
        return s.get();
    }

    /** Runs the main thread on for the given time (the button waits 500 ms before it shows a state). */
    static void settle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
