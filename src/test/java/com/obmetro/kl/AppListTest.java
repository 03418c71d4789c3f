/*
 * Robolectric test of smart mode's app list. It installs two apps, picks two options in the modes
 * dialog of the home screen and lands on AppListActivity. It then moves one app between the
 * screen's two lists and follows the choice into MainActivity.speed and the settings VpnHost
 * records on connect. Last, it takes the app back out and checks that the VPN stops and that a
 * start with no app picked is refused.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.obmetro.kl.activity.AppListActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.AppInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.Phone;
import stubserver.VpnHost;

/** The app list of smart mode: the apps picked there alone go through the VPN. */
public class AppListTest extends VpnJobs {

    /**
     * Reads every adapter item of the list with that id as an AppInfo and collects its display
     * name in adapter order; an empty adapter gives an empty list.
     */
    static List<String> names(Activity list, int id) {
        ListView view = list.findViewById(id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((AppInfo) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The click position is the name's index in names, so the name must be showing in that list
     * when this is called.
     */
    static void tap(Activity list, int id, String name) {
        ((ListView) list.findViewById(id)).performItemClick(null, names(list, id).indexOf(name), 0);
    }

    @Test
    public void onlyThePickedAppsGoThroughTheVpnInSmartMode() throws Exception {
        install("com.example.maps", "Maps");
        install("com.example.chat", "Chat");
        Activity main = home();
        Dialog modes = modes(main);
        // The capacity option is picked before the list button is tapped.
        modes.findViewById(R.id.capacity).performClick();
        modes.findViewById(R.id.list).performClick();
        Activity list = Phone.next(5000);
        assertEquals(AppListActivity.class, list.getClass());
        // Nothing is picked yet, so appA is empty while appB holds the installed apps.
        assertEquals(Collections.emptyList(), names(list, R.id.appA));

        // Tapping Maps in appB moves it to appA and puts its package, not its display name, into
        // MainActivity.speed.
        tap(list, R.id.appB, "Maps");
        assertEquals(Arrays.asList("Maps"), names(list, R.id.appA));
        assertEquals(Arrays.asList("Chat"), names(list, R.id.appB));
        assertEquals(Arrays.asList("com.example.maps"), MainActivity.speed);
        connect(main);
        // Only the newest entry of the settings VpnHost records is checked, so it must come from
        // this connect.
        assertEquals("allow com.example.maps", VpnHost.settings.get(VpnHost.settings.size() - 1));
        assertFalse(VpnHost.settings.contains("allow com.example.chat"));

        // taking the app out closes the VPN, and smart mode with no app does not connect
        tap(list, R.id.appA, "Maps");
        // Gives the disconnect that follows the removal time to reach the start button.
        settle(500);
        assertEquals(main.getString(R.string.start), button(main));
        main.findViewById(R.id.button_start).performClick();
        // The toast asks the user to add an app, because smart mode has nothing picked.
        assertEquals("智能模式,请添加您所需代理的APP", ShadowToast.getTextOfLatestToast());
    }
}
