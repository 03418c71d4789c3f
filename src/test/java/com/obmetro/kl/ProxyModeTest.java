/*
 * Checks that each proxy mode picked in the home screen's popup survives a restart, read back from
 * HomeFragment.type and the home label. The ids capacity, shalu and whole give types 2, 3 and 1,
 * shown as Intelligent, slayer and Global_Schema. Global is the starting mode. Only the smart run
 * also connects, to check the VPN settings it sends. Picking the kill switch needs consent and
 * starts MyKillService before the restart.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.vpn.MyKillService;

import org.junit.Test;

import java.util.Arrays;

import stubserver.VpnHost;

/** The proxy mode picked in the home screen's popup: global, smart (the picked apps) or kill switch. */
public class ProxyModeTest extends VpnJobs {

    @Test
    public void eachModeThePickHoldsAfterARestart() throws Exception {
        install("com.example.maps", "Maps");
        // The "appnme" entry names Maps, the label installed above; after connecting, the VPN
        // settings end in "allow com.example.maps", so only that app goes through the tunnel.
        app().getSharedPreferences("appname", 0).edit().putString("appnme", "1Maps").commit();
        Activity main = home();
        assertEquals(main.getString(R.string.Global_Schema), label(main));

        modes(main).findViewById(R.id.capacity).performClick();
        main = restart();
        assertEquals(2, HomeFragment.type);
        assertEquals(main.getString(R.string.Intelligent), label(main));
        assertNull(MainActivity.speed);
        connect(main);
        assertEquals(main.getString(R.string.STOP), button(main));
        assertEquals(Arrays.asList("mtu 1500", "session " + main.getString(R.string.app_name), "address 172.19.0.1/30",
                "dns 8.8.4.4", "route 0.0.0.0/0", "allow com.example.maps"), VpnHost.settings);

        modes(main).findViewById(R.id.shalu).performClick();
        consent(main);
        started(MyKillService.class);
        main = restart();
        assertEquals(3, HomeFragment.type);
        assertEquals(main.getString(R.string.slayer), label(main));

        modes(main).findViewById(R.id.whole).performClick();
        main = restart();
        assertEquals(1, HomeFragment.type);
        assertEquals(main.getString(R.string.Global_Schema), label(main));
    }
}
