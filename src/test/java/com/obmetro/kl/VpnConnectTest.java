package com.obmetro.kl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.tools.vpn.MyKillService;
import com.obmetro.kl.tools.vpn.MyVPNService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import stubserver.Phone;
import stubserver.VpnHost;

/**
 * Connect and disconnect from the home screen's button: the VPN service, its two programs, its DNS
 * server through the proxy, the kill switch, and the plan check after connecting.
 */
public class VpnConnectTest extends VpnJobs {

    /** The process started from the app's native program, as its pid then its arguments; null if none. */
    static String[] running(String program) {
        String path = new File(app().getApplicationInfo().nativeLibraryDir, program).getPath() + "\0";
        for (ProcessHandle p : ProcessHandle.current().descendants().toArray(ProcessHandle[]::new)) {
            try {
                String cmd = new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline")));
                if (p.isAlive() && cmd.contains(path)) {
                    return (p.pid() + "\0" + cmd.substring(cmd.indexOf(path) + path.length())).split("\0");
                }
            } catch (IOException gone) {
                // ended meanwhile
            }
        }
        return null;
    }

    /** Asks the app's DNS server on 1133, as the tunnel program does, until it answers. */
    static Message ask(String name) throws Exception {
        byte[] q = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN)).toWire();
        long end = System.currentTimeMillis() + 10000;
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(1500);
            while (true) {
                s.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 1133));
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                try {
                    s.receive(p);
                    return new Message(Arrays.copyOf(p.getData(), p.getLength()));
                } catch (SocketTimeoutException e) {
                    assertTrue("no DNS answer for " + name, System.currentTimeMillis() < end);
                }
            }
        }
    }

    static String address(Message m) {
        return ((ARecord) m.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress();
    }

    /** Waits for the program to run, and gives its pid then its arguments. */
    static String[] program(String name) throws InterruptedException {
        Phone.idleUntil(() -> running(name) != null, 5000);
        return running(name);
    }

    /** Whether the process has the file open. */
    static boolean holds(String pid, File file) {
        File[] fds = new File("/proc/" + pid + "/fd").listFiles();
        try {
            for (File fd : fds == null ? new File[0] : fds) {
                if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                    return true;
                }
            }
        } catch (IOException gone) {
            // ended meanwhile
        }
        return false;
    }

    @Test
    public void connectBringsUpTheTunnelTheProxyAndDnsThroughThem() throws Exception {
        Activity main = home();
        MyVPNService vpn = connect(main);
        assertEquals(main.getString(R.string.STOP), button(main));
        assertTrue(HomeFragment.isStart);
        assertNotNull(Shadows.shadowOf(vpn).getLastForegroundNotification());
        // global mode: every app but this one goes through the interface
        assertEquals(Arrays.asList("mtu 1500", "session " + main.getString(R.string.app_name), "address 172.19.0.1/30",
                "dns 8.8.4.4", "route 0.0.0.0/0", "disallow com.obmetro.kl"), VpnHost.settings);

        String data = app().getApplicationInfo().dataDir;
        String[] proxy = program("librouter.so");
        assertEquals(Arrays.asList(data + "/.coner.txt"), Arrays.asList(proxy).subList(1, proxy.length));
        JSONObject conf = JSON.parseObject(new String(Files.readAllBytes(Paths.get(data, ".coner.txt"))));
        GetSecondNodeModel line = MainActivity.DefaultNodeModel;
        assertEquals(line.getIp() + ":" + line.getPort(), conf.getString("r"));
        assertEquals("127.0.0.1:1080", conf.getString("l"));
        assertEquals(StartPageActivity.token, conf.getString("t"));
        assertEquals(data + "/protect_path", conf.getString("p"));
        assertEquals(MainActivity.getUserInfoModel.getId(), conf.getIntValue("u"));
        String[] tunnel = program("liboknet.so");
        assertEquals(Arrays.asList("--netif-ipaddr", "172.19.0.2", "--socks-server-addr", "127.0.0.1:1080",
                "--tunmtu", "1500", "--enable-udprelay", "--sock-path", data + "/no_backup/sock_path",
                "--dnsgw", "127.0.0.1:1133", "--loglevel", "warning"), Arrays.asList(tunnel).subList(1, tunnel.length));
        // after its first start the tunnel program is handed the TUN device
        Phone.idleUntil(() -> holds(tunnel[0], VpnHost.tun), 10000);

        dns.names.put("app.example.", "10.7.0.1");
        assertEquals("10.7.0.1", address(ask("app.example.")));
    }

    @Test
    public void disconnectTearsItAllDownAndConnectingAgainWorks() throws Exception {
        Activity main = home();
        MyVPNService vpn = connect(main);
        program("librouter.so");
        program("liboknet.so");

        main.findViewById(R.id.button_start).performClick();
        settle(500);
        assertEquals(main.getString(R.string.start), button(main));
        assertFalse(HomeFragment.isStart);
        assertTrue(Shadows.shadowOf(vpn).isStoppedBySelf());
        assertEquals(MyVPNService.class.getName(),
                Shadows.shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Phone.idleUntil(() -> running("librouter.so") == null && running("liboknet.so") == null, 5000);
        new DatagramSocket(1133).close();
        services.remove(0).destroy();

        connect(main);
        assertEquals(main.getString(R.string.STOP), button(main));
        dns.names.put("two.example.", "10.7.0.2");
        assertEquals("10.7.0.2", address(ask("two.example.")));
    }

    /** Kill mode: while disconnected a VPN with no exceptions holds every app's traffic. */
    @Test
    public void killModeHoldsTrafficWhileDisconnected() throws Exception {
        Activity main = home();
        modes(main).findViewById(R.id.shalu).performClick();
        consent(main);
        MyKillService kill = started(MyKillService.class);
        List<String> killSwitch = Arrays.asList("mtu 1500", "session " + main.getString(R.string.app_name),
                "address 10.0.0.2/30", "dns 172.19.0.2", "route 0.0.0.0/0");
        assertEquals(killSwitch, VpnHost.settings);

        connect(main);
        assertTrue(Shadows.shadowOf(kill).isStoppedBySelf());
        assertEquals(main.getString(R.string.STOP), button(main));

        main.findViewById(R.id.button_start).performClick();
        consent(main);
        started(MyKillService.class);
        assertEquals(killSwitch, VpnHost.settings);
    }

    /** The plan check after connecting: a user without a plan is not shown connected on a paid line. */
    @Test
    public void userWithoutAPlanIsNotConnectedOnAPaidLine() throws Exception {
        Activity main = home();
        MainActivity.DefaultNodeModel = GetSecondNodeModel.find(GetSecondNodeModel.class, "free = ?", "0").get(0);
        connect(main);
        assertEquals(main.getString(R.string.time_is_not_enough), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.start), button(main));
        assertFalse(HomeFragment.isStart);
    }

    /** The VPN service alone, on a free line, with its DNS server on 1133. */
    void dnsServer() {
        MainActivity.DefaultNodeModel = new GetSecondNodeModel(1, 10001, "free", "127.0.0.2", "", "",
                0, 1, 0, 0, "", 0, 0);
        MainActivity.getUserInfoModel = new GetUserInfoModel();
        services.add(Robolectric.buildService(MyVPNService.class).create());
    }

    /** Names answered once are answered from the cache; the rest go through the proxy to the upstream. */
    @Test
    public void dnsAnswersFromItsCacheElseAsksTheUpstreamThroughTheProxy() throws Exception {
        dnsServer();
        dns.names.put("cached.example.", "10.7.0.3");

        assertEquals("10.7.0.3", address(ask("cached.example.")));
        dns.names.put("cached.example.", "10.7.0.4");
        assertEquals("10.7.0.3", address(ask("cached.example.")));

        // a name without an answer is not cached: the next query goes to the upstream again
        assertEquals(Rcode.NXDOMAIN, ask("new.example.").getRcode());
        dns.names.put("new.example.", "10.7.0.5");
        assertEquals("10.7.0.5", address(ask("new.example.")));
    }

    /** An upstream given by host name is asked through the proxy too. */
    @Test
    public void dnsAsksAnUpstreamGivenByHostName() throws Exception {
        MyVPNService.rmtDnsChinaAddr = "localhost";
        dnsServer();
        dns.names.put("named.example.", "10.7.0.6");
        assertEquals("10.7.0.6", address(ask("named.example.")));
    }

    /** The upstream gets each query as the client sent it, the client its answer as sent, and no socket stays open. */
    @Test
    public void dnsRelaysQueriesAndAnswersAsTheyAreAndFreesTheirSockets() throws Exception {
        try (DatagramSocket upstream = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket client = new DatagramSocket()) {
            System.setProperty("kl.dnsPort", String.valueOf(upstream.getLocalPort()));
            dnsServer();
            upstream.setSoTimeout(1000);
            client.setSoTimeout(5000);
            byte[] q = Message.newQuery(Record.newRecord(Name.fromString("raw.example."), Type.A, DClass.IN)).toWire();
            byte[] a = q.clone();
            a[2] |= (byte) 0x80; // the query marked as an answer: nothing to cache
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            DatagramPacket out = new DatagramPacket(new byte[1024], 1024);
            int fds = 0;
            for (int i = 0; i <= 20; i++) {
                for (int tries = 0; ; tries++) { // the first query waits for the server and the proxy
                    client.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 1133));
                    try {
                        upstream.receive(in);
                        break;
                    } catch (SocketTimeoutException e) {
                        assertTrue("no query upstream", tries < 10);
                    }
                }
                assertArrayEquals(q, Arrays.copyOf(in.getData(), in.getLength()));
                upstream.send(new DatagramPacket(a, a.length, in.getSocketAddress()));
                client.receive(out);
                assertArrayEquals(a, Arrays.copyOf(out.getData(), out.getLength()));
                fds = i == 0 ? new File("/proc/self/fd").list().length : fds;
            }
            assertTrue("sockets left open", new File("/proc/self/fd").list().length - fds < 10);
        }
    }
}
