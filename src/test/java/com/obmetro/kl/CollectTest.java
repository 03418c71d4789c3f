/*
 * Robolectric test of favourite lines. It stars the first line of three categories in the picker,
 * changes one of them on the server, and opens the app again so the catalogue sync reloads it. It
 * then checks on the favourites screen that all three are still starred. Last, it unstars one and
 * takes another, and checks that the choice reaches MainActivity.DefaultNodeModel and the lastNode
 * and lastNodeType preferences.
 */
package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.obmetro.kl.activity.CollectActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.GetSecondNodeModel;

import org.junit.Test;

import java.util.List;
import java.util.TreeSet;

import stubserver.Phone;

/** Favourite lines: starred in the picker, kept through the next sync and a restart, used and dropped. */
public class CollectTest extends LineJobs {

    @Test
    public void starredLinesSurviveTheNextSyncAndARestartAndAreTakenOrDroppedOnTheFavouritesScreen() throws Exception {
        // A user with the 30 plan.
        user("fan@example.com", "30");
        Activity picker = picker(home(false));
        ListView categories = picker.findViewById(R.id.line1);
        RecyclerView nodes = picker.findViewById(R.id.line2);
        for (int category : new int[]{1, 3, 5}) { // 免费-01, 香港-01 (also recommended), 美国-01
            // Selecting a category fills the nodes list; starring its first row is then saved, and
            // idle lets the save finish.
            categories.performItemClick(null, category, category);
            row(nodes, 0).findViewById(R.id.vipicon).performClick();
            idle();
        }
        categories.performItemClick(null, 0, 0);
        // Category 0 now lists the three starred lines.
        assertEquals(3, nodes.getAdapter().getItemCount());

        // the server changes 美国-01, which only the catalogue sync brings
        server.putNode(JSON.parseObject("{\"id\":4,\"node_ip\":\"127.0.0.5\",\"port\":10004,\"country_id\":3,"
                + "\"name\":\"美国-01\",\"country_zh\":\"美国\",\"vip_name\":\"SVIP\",\"is_free\":0,\"node_class\":2,"
                + "\"info\":\"new route\",\"is_rabbit\":0}"));
        // The picker is opened again after the second home start, and the wait polls the stored
        // node with it 4 until its info is the server's new text, which shows the sync ran.
        picker = picker(home(true));
        Phone.idleUntil(() -> "new route".equals(GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", "4").get(0).getInfo()), 20000);
        picker.findViewById(R.id.vip).performClick();
        Activity favourites = Phone.next(5000);
        assertTrue(favourites instanceof CollectActivity);
        RecyclerView list = favourites.findViewById(R.id.info);
        List<String> shown = shown(list, R.id.node_name);
        // The screen's order is not fixed, so the names are sorted in a TreeSet before comparing.
        assertEquals("[免费-01, 美国-01, 香港-01]", new TreeSet<>(shown).toString());

        row(list, shown.indexOf("香港-01")).findViewById(R.id.vipicon).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // Unstarring removes the row at once and clears collect on the stored node with it 2.
        assertEquals(0, GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", "2").get(0).getCollect());
        prefs().edit().putString("lastNodeType", "2").commit(); // an exclusive line was the last one
        // The index is looked up again because the list shrank after the unstar.
        row(list, shown(list, R.id.node_name).indexOf("免费-01")).performClick();
        switchPause();
        // Taking a line closes the favourites screen.
        assertTrue(favourites.isFinishing());
        assertEquals(1, MainActivity.DefaultNodeModel.getIt());
        assertEquals("1", prefs().getString("lastNode", ""));
        // Taking a regular line overwrites the exclusive type 2 with 1.
        assertEquals("1", prefs().getString("lastNodeType", ""));
    }
}
