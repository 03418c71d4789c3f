/*
 * Robolectric tests of exclusive lines on the picker's exclusive tab. exclusiveTab opens the tab
 * and waits until HomeFragment.exclusiveNodeListModels is replaced, so each test starts from the
 * server's current list. The tests add, bind and take a line as an exclusive member, meet a line
 * bound by the same account on another phone, and check that a user without the exclusive plan can
 * neither add nor take a line. waitState and toast poll for up to five seconds for a row state or
 * a toast text.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.ExclusiveNodeListModel;
import com.obmetro.kl.tools.vpn.MyVPNService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Phone;

/** Exclusive lines: add, bind to this phone, connect; the bind states and the membership gate. */
public class ExclusiveNodeTest extends LineJobs {

    /** Opens the picker's exclusive tab and waits for the tab's first refresh from the server. */
    Activity exclusiveTab() throws Exception {
        // The list reference is kept before the tab is opened so that its replacement marks the
        // refresh.
        Activity main = home(false);
        List<ExclusiveNodeListModel> before = HomeFragment.exclusiveNodeListModels;
        Activity picker = picker(main);
        picker.findViewById(R.id.collect).performClick();
        Phone.idleUntil(() -> HomeFragment.exclusiveNodeListModels != before, 5000);
        return picker;
    }

    /**
     * Polls the state text of the row at pos until it equals state, failing after five seconds.
     */
    static void waitState(RecyclerView nodes, int pos, String state) throws InterruptedException {
        Phone.idleUntil(() -> ((TextView) row(nodes, pos).findViewById(R.id.ex_state)).getText().equals(state), 5000);
    }

    static void toast(String text) throws InterruptedException {
        Phone.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aMemberAddsBindsAndConnectsALineThatIsKeptAfterARestart() throws Exception {
        // The 80 payment gives the exclusive plan.
        user("member@example.com", "80");
        Activity picker = exclusiveTab();
        // No line is added yet, so the tip asks for one.
        assertEquals("请先添加独享线路", ((TextView) picker.findViewById(R.id.tip)).getText().toString());
        picker.findViewById(R.id.button).performClick();
        RecyclerView nodes = picker.findViewById(R.id.exline2);
        assertEquals("[香港独享-01, 香港独享-02]", shown(nodes, R.id.ex_name).toString());
        // Adding the first line leaves it added but not bound.
        row(nodes, 0).findViewById(R.id.vipicon).performClick();
        waitState(nodes, 0, "未绑定");
        // Binding moves it to bound to this device.
        row(nodes, 0).findViewById(R.id.bind).performClick();
        waitState(nodes, 0, "已绑定本设备");
        row(nodes, 0).performClick();
        // Taking the bound line makes the line with it 101 the default.
        Phone.idleUntil(() -> MainActivity.DefaultNodeModel != null && MainActivity.DefaultNodeModel.getIt() == 101, 5000);
        switchPause();
        assertTrue(picker.isFinishing());
        assertEquals("101", prefs().getString("lastNode", ""));
        // Type 2 marks the saved last line as exclusive.
        assertEquals("2", prefs().getString("lastNodeType", ""));
        // Taking the line starts MyVPNService.
        assertEquals(MyVPNService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        TextView line = home(true).findViewById(R.id.line);
        // After the app starts again the home screen shows the saved exclusive line's name.
        Phone.idleUntil(() -> line.getText().toString().equals("香港独享-01"), 5000);
        assertEquals("the exclusive mark", 10000, MainActivity.DefaultNodeModel.getPing());
    }

    @Test
    public void onlyALineBoundToThisPhoneConnects() throws Exception {
        // The token lets the test call the server as the same account from another device.
        String token = user("member@example.com", "80");
        // the same account on another phone took and bound 香港独享-02
        call(token, "another-phone", "/api/node/addExclusiveNode", "{\"node_id\":102}");
        call(token, "another-phone", "/api/node/bindExclusiveNode", "{\"node_id\":102}");
        Activity picker = exclusiveTab();
        RecyclerView nodes = picker.findViewById(R.id.exline2);
        // Only the line taken on the other phone is listed as this account's.
        assertEquals("Mine", "[香港独享-02]", shown(nodes, R.id.ex_name).toString());
        assertEquals("已被其它设备绑定", ((TextView) row(nodes, 0).findViewById(R.id.ex_state)).getText());
        // Taking a line bound elsewhere is refused with a toast asking to unbind it first.
        row(nodes, 0).performClick();
        toast("该节点已被其它设备绑定，请解绑后重新绑定至该设备使用");
        // Tapping bind on a line bound elsewhere unbinds it, so it ends up not bound.
        row(nodes, 0).findViewById(R.id.bind).performClick();
        waitState(nodes, 0, "未绑定");
        pause();
        // An added but unbound line is refused too.
        row(nodes, 0).performClick();
        toast("请先绑定该节点");
        // Removing the only added line empties the list and shows the empty label.
        row(nodes, 0).findViewById(R.id.vipicon).performClick();
        Phone.idleUntil(() -> nodes.getAdapter().getItemCount() == 0, 5000);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.nodataEx).getVisibility());
        ((ListView) picker.findViewById(R.id.exline1)).performItemClick(null, 1, 1);
        assertEquals("未添加", ((TextView) row(nodes, 1).findViewById(R.id.ex_state)).getText());
        pause();
        // A line that has not been added cannot be taken.
        row(nodes, 1).performClick();
        toast("请先添加该节点");
    }

    @Test
    public void withoutExclusiveMembershipLinesCanBeNeitherAddedNorTaken() throws Exception {
        // The 30 plan is VIP only, without exclusive membership.
        user("vip@example.com", "30");
        Activity picker = exclusiveTab();
        // Without the exclusive plan, the tip asks the user to buy it.
        assertEquals("请先购买独享会员", ((TextView) picker.findViewById(R.id.tip)).getText().toString());
        ((ListView) picker.findViewById(R.id.exline1)).performItemClick(null, 1, 1);
        RecyclerView nodes = picker.findViewById(R.id.exline2);
        // Adding is refused with a toast.
        row(nodes, 0).findViewById(R.id.vipicon).performClick();
        toast("请先开通独享会员");
        row(nodes, 0).performClick();
        // Taking a line instead opens the upgrade popup, whose recharge button shows the update
        // string, and the line stays not added.
        PopupWindow upgrade = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(upgrade.isShowing());
        assertEquals(picker.getString(R.string.update), ((TextView) upgrade.getContentView().findViewById(R.id.recharge)).getText());
        assertEquals("未添加", ((TextView) row(nodes, 0).findViewById(R.id.ex_state)).getText());
    }
}
