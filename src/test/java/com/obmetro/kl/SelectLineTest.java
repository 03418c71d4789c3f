/*
 * Checks the line picker: the category list on line1 drives the node rows on line2. A tapped line
 * becomes MainActivity.DefaultNodeModel and is saved as lastNode and lastNodeType, and
 * MyVPNService is started. The home screen shows the saved line again after a restart. A user
 * without a plan sees every category, but tapping a paid line opens the upgrade popup and changes
 * nothing. A paid line saved earlier is dropped at the next start instead of being connected.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.SelectLineActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.SelsctNodeModel;
import com.obmetro.kl.tools.vpn.MyVPNService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.Phone;

/** Choosing a shared line in the picker, and the class gates on choosing and on restoring it. */
public class SelectLineTest extends LineJobs {

    @Test
    public void vipPicksALineThatHomeConnectsToAndKeepsAfterARestart() throws Exception {
        user("vip@example.com", "30");
        Activity picker = picker(home(false));
        ListView categories = picker.findViewById(R.id.line1);
        // Category index 3 is the third country after the fixed entries, as the listing in the
        // no-plan test shows, and its first row is 香港-01.
        categories.performItemClick(null, 3, 3);
        row(picker.findViewById(R.id.line2), 0).performClick();
        switchPause();
        assertTrue(picker.isFinishing());
        assertEquals("香港-01", MainActivity.DefaultNodeModel.getName());
        // lastNode holds the node's id, the same 2 that getIt returns after the restart below.
        assertEquals("2", prefs().getString("lastNode", ""));
        assertEquals("1", prefs().getString("lastNodeType", ""));
        assertEquals(MyVPNService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        TextView line = home(true).findViewById(R.id.line);
        // The label fills in only once the start-up has restored the saved line, so the test waits
        // up to 5000 for it.
        Phone.idleUntil(() -> line.getText().toString().equals("香港-01"), 5000);
        assertEquals(2, MainActivity.DefaultNodeModel.getIt());
    }

    @Test
    public void aLineChosenRightBeforeLeavingThePickerIsStillTaken() throws Exception {
        user("vip@example.com", "30");
        home(false).findViewById(R.id.selectline).performClick();
        // The picker is built by hand from the intent the tap asked for, so it can be paused,
        // stopped and destroyed right after the row tap. The choice must survive that teardown.
        ActivityController<SelectLineActivity> picker = Robolectric.buildActivity(SelectLineActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        row(picker.get().findViewById(R.id.line2), 0).performClick();
        picker.pause().stop().destroy();
        switchPause();
        assertEquals("2", prefs().getString("lastNode", ""));
        assertEquals(MyVPNService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutAPlanTheListsOfferEveryLineButOnlyFreeOnesAreTakenOrRestored() throws Exception {
        // A null plan leaves this user with no paid class, so only free lines can be taken.
        user("free@example.com", null);
        Activity picker = picker(home(false));
        ListView categories = picker.findViewById(R.id.line1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            names.add(((SelsctNodeModel) categories.getAdapter().getItem(i)).getGetNodeModel().getCountry_zh());
        }
        assertEquals("[收藏, 免费, 推荐, 香港, 日本, 美国]", names.toString());
        RecyclerView nodes = picker.findViewById(R.id.line2);
        // Before any category is tapped, the rows show the recommended lines.
        assertEquals("the server's recommended lines", "[香港-01, 日本-01]", shown(nodes, R.id.node_name).toString());
        categories.performItemClick(null, 1, 1);
        assertEquals("[免费-01]", shown(nodes, R.id.node_name).toString());
        categories.performItemClick(null, 3, 3);
        // Each country's lines are ordered by class, lowest first, so 香港-01 comes before 香港-02.
        assertEquals("by class, lowest first", "[香港-01, 香港-02]", shown(nodes, R.id.node_name).toString());
        GetSecondNodeModel before = MainActivity.DefaultNodeModel;
        // Tapping a paid line without a plan only shows the popup whose recharge button reads
        // update. The current line stays the same object and nothing is saved.
        row(nodes, 0).performClick();
        PopupWindow upgrade = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(upgrade.isShowing());
        assertEquals(picker.getString(R.string.update), ((TextView) upgrade.getContentView().findViewById(R.id.recharge)).getText());
        assertSame(before, MainActivity.DefaultNodeModel);
        assertNull(prefs().getString("lastNode", null));

        // a line kept from a lapsed plan is dropped at the next start, not connected to
        prefs().edit().putString("lastNode", "2").putString("lastNodeType", "1").commit();
        TextView line = home(true).findViewById(R.id.line);
        // There is no event that signals the drop, so the test lets about 500 pass, with 1000 as
        // the limit, before checking.
        long t = System.currentTimeMillis();
        Phone.idleUntil(() -> System.currentTimeMillis() - t > 500, 1000);
        assertNull(MainActivity.DefaultNodeModel);
        assertEquals(picker.getString(R.string.no_line), line.getText().toString());
    }

    @Test
    public void withoutFreeLinesThePickerOpensOnTheRecommendedOnes() throws Exception {
        // Removing node 1 leaves no free line. The picker then has to open on the recommended
        // lines instead.
        server.removeNode(1);
        user("vip@example.com", "30");
        Activity main = startApp();
        // The picker is opened only once the exclusive, free and recommended lists are loaded and
        // four nodes are stored, so it builds from complete data.
        Phone.idleUntil(() -> HomeFragment.exclusiveNodeListModels != null && MainActivity.free != null
                && GetSecondNodeModel.count(GetSecondNodeModel.class) == 4, 20000);
        Activity picker = picker(main);
        idle();
        assertEquals("the server's recommended lines", "[香港-01, 日本-01]", shown(picker.findViewById(R.id.line2), R.id.node_name).toString());
    }
}
