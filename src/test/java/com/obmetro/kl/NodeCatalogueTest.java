package com.obmetro.kl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.GetNodeModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.tools.Config;
import com.orm.query.Select;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.Phone;

/** The node catalogue: built-in seed, sync with the server, pings, the next sync's changes, and one ping pool. */
public class NodeCatalogueTest extends LineJobs {

    @Test
    public void firstStartSyncsAndPingsTheCatalogueAndTheNextStartAppliesTheServersChanges() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        user("nodes@example.com", null);
        home(false);
        List<String> countries = new ArrayList<>();
        for (GetNodeModel c : Select.from(GetNodeModel.class).orderBy("sort").list()) {
            countries.add(c.getCountry_zh());
        }
        assertEquals("the free country is not stored", "[香港, 日本, 美国]", countries.toString());
        assertNotEquals("0", prefs().getString("ts" + Config.version_int, "0"));
        // loopback nodes answer in well under 10 ms; the placeholders run up to 199
        Phone.idleUntil(() -> Select.from(GetSecondNodeModel.class).where("ping >= 10").count() == 0, 20000);

        server.removeNode(4);
        server.putNode(JSON.parseObject("{\"id\":6,\"node_ip\":\"127.0.0.7\",\"port\":10006,\"country_id\":2,"
                + "\"name\":\"日本-02\",\"country_zh\":\"日本\",\"vip_name\":\"VIP\",\"is_free\":0,\"node_class\":1,"
                + "\"info\":\"\",\"is_rabbit\":0}"));
        home(true);
        Phone.idleUntil(() -> GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", "6").size() == 1, 20000);
        assertEquals(0, GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", "4").size());
        assertEquals(5, GetSecondNodeModel.count(GetSecondNodeModel.class));
        MainActivity.fin(); // as a new sign-in does: the app's pools end, the pings' with them
        Phone.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")), 10000);
    }
}
