/*
 * Runs a VPN that sends device traffic through local helper processes. setupVPN builds the tun
 * interface and applies per-app rules, then starts a local DNS server. It then writes a JSON
 * config and launches the sslocal binary on it, and finally launches tun2socks, pointing it at the
 * SOCKS port and the DNS port. When tun2socks invokes its callback, sendFd hands it the tun
 * descriptor over a filesystem socket. Teardown runs through stopVpn: VPNRunnable.stop kills both
 * processes, then the descriptor is closed, DNS is stopped and a state broadcast with
 * running=false goes out.
 */
package com.obmetro.kl.tools.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.NotificationHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MyVPNService extends VpnService {
    private static final String TAG = "qaz";
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    private static final String VPN_DNS = "8.8.4.4";
    public static String rmtDnsAddr = "8.8.4.4";
    // The DNS upstream; the system properties kl.dns and kl.dnsPort override it.
    public static String rmtDnsChinaAddr = System.getProperty("kl.dns", "223.5.5.5");
    public static final String VPN_ADDRESS = "172.19.0.1"; // Only IPv4 support
    public static final String BROADCAST_STOP_VPN = "com.vpn.close";
    public static final String BROADCAST_VPN_STATE = "com.vpn.connect";
    public int localPort = 1080;
    public int locDnsPort = 1133;
    private int mtuSize = 1500;
    private VPNRunnable vpnRunnable;
    private ExecutorService executorService;
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * The property string is parsed as an int and narrowed to short. With the default "53" this
     * gives 53, but a value above 32767 would wrap to a negative number.
     */
    private short rmtDnsPort = (short) Integer.parseInt(System.getProperty("kl.dnsPort", "53"));
    private LocalDnsServer localDnsServer = new LocalDnsServer(this);
    private GPNew sslocalProcess;// sslocal进程
    private GPNew tun2socksProcess;// tun2ssd进程

    /**
     * Must be assigned before startCmdSslu runs: getAbsolutePath on null throws there, and
     * setupVPN's catch turns that into false.
     */
    public File protect_path;
    File sock_path;

    private NetVpnThread netVpnThread;
    /**
     * A stop broadcast runs the same teardown as onDestroy, but the receiver stays registered.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (BROADCAST_STOP_VPN.equals(intent.getAction())) {
                onRevoke();
                stopVpn();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.show(this);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, new IntentFilter(BROADCAST_STOP_VPN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, new IntentFilter(BROADCAST_STOP_VPN));
        }
        // running=true is broadcast only after setup completes without an exception.
        if (setupVPN()) {
            sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra("running", true));
            vpnRunnable = new VPNRunnable(vpnInterface);
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * VPN建立
     */
    private boolean setupVPN() {
        try {
            if (vpnInterface == null) {
                //创建VPNService对象，用于VPN服务的创建。
                Builder builder = new VpnService.Builder();

                builder.setMtu(mtuSize);
                builder.setSession(getString(R.string.app_name));
                builder.addAddress(VPN_ADDRESS, 30);
                builder.addDnsServer(VPN_DNS);
                builder.addRoute(VPN_ROUTE, 0);
                // Per-app allow and disallow lists require API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    // When the list is empty, the own package is excluded and every other app is
                    // tunnelled. Otherwise only the listed apps are tunnelled. Allowed and
                    // disallowed calls are never mixed on one builder, which the platform rejects.
                    if (HomeFragment.type == 2) {//代表  开启白名单模式
                        if (MainActivity.speed.size() < 1) {
                            builder.addDisallowedApplication("com.obmetro.kl");
                        } else {
                            for (int i = 0; i < MainActivity.speed.size(); i++) {
                                builder.addAllowedApplication(MainActivity.speed.get(i));
                                Log.i(TAG, "加速应用： " + MainActivity.speed.get(i));
                            }
                        }
                    } else {//开启黑名单模式
                        // Excluding the app's own package keeps traffic from its UID, including
                        // the helper processes started below, out of the tunnel.
                        builder.addDisallowedApplication("com.obmetro.kl");
                    }
                }
                vpnInterface = builder.establish();
                netVpnThread = new NetVpnThread(this);
                netVpnThread.start();
                /**
                 * 开启各种服务
                 */
                localDnsServer.setLocDnsPort(locDnsPort);
                localDnsServer.setLocProxyPort(localPort);
                Log.i(TAG, "setupVPN: " + MainActivity.DefaultNodeModel.getRabbit());
                localDnsServer.setRmtDnsAddr(rmtDnsChinaAddr);
                localDnsServer.setRmtDnsPort(rmtDnsPort);
                localDnsServer.startDns();
                startCmdSslu();// 开启sslocal
                startCmdTun();// 开启tun2ssd
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the same all-route interface as setupVPN, but without app lists or helpers, and does
     * not keep the returned descriptor.
     */
    private boolean setupKillVPN() {
        try {
            if (vpnInterface == null) {
                Builder builder = new Builder();
                builder.setMtu(mtuSize);
                builder.setSession(getString(R.string.app_name));
                builder.addAddress(VPN_ADDRESS, 30);
                builder.addDnsServer(VPN_DNS);
                builder.addRoute(VPN_ROUTE, 0);
                builder.establish();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 停止VPN
     */
    private void stopVpn() {
        if (vpnRunnable != null) {
            vpnRunnable.stop();
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 关闭服务
        if (localDnsServer != null) {
            localDnsServer.stopDns();
        }
        // 设置为null
        vpnInterface = null;
        vpnRunnable = null;
        executorService = null;

        sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra("running", false));
    }

    /**
     * 清空
     */
    @Override
    public void onDestroy() {
        // Teardown runs after super.onDestroy, and the receiver is unregistered last.
        super.onDestroy();
        stopVpn();
        unregisterReceiver(stopReceiver);
    }

    /**
     * 空转直到调用stop()
     */
    private class VPNRunnable implements Runnable {
        private boolean isStop = false;
        ParcelFileDescriptor vpnInterface;

        public VPNRunnable(ParcelFileDescriptor vpnInterface) {
            this.vpnInterface = vpnInterface;
        }

        public void stop() {
            //关闭sslocal和tun2ssd的进程
            MyVPNService.this.killProcesses();
            isStop = true;
        }

        @Override
        public void run() {
            while (!isStop) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            vpnInterface = null;
        }
    }

    /**
     * 启动tun2ssd
     */
    void startCmdTun() {
        // Assembles the tun2socks command line. The binary is loaded from the native library
        // directory.
        List<String> tunCmds = new ArrayList<>();
        File tun2ss = new File(getApplicationInfo().nativeLibraryDir, "liboknet.so");
        Log.i(TAG, "startCmdTun: " + tun2ss.getAbsolutePath());

        File sock_path = new File(getBaseContext().getNoBackupFilesDir(), "sock_path");
        tunCmds.add(tun2ss.getAbsolutePath());
        tunCmds.add("--netif-ipaddr");
        tunCmds.add("172.19.0.2");
        tunCmds.add("--socks-server-addr");
        // This port must equal localPort, the address sslocal is configured to listen on.
        tunCmds.add("127.0.0.1:1080");
        tunCmds.add("--tunmtu");
        tunCmds.add("1500");
        tunCmds.add("--enable-udprelay");
        tunCmds.add("--sock-path");
        tunCmds.add(sock_path.getAbsolutePath());
        tunCmds.add("--dnsgw");
        tunCmds.add("127.0.0.1" + ":" + locDnsPort);
        tunCmds.add("--loglevel");
        tunCmds.add("warning");
        try {
            // Each time GPNew invokes this callback, sendFd passes the tun descriptor to the
            // process again. A failed send is only logged.
            tun2socksProcess = new GPNew(tunCmds).start(new GPNew.RestartCallback() {
                @Override
                public void onRestart() {
                    try {
                        sendFd();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动sslocal
     */
    void startCmdSslu() {
        // Writes the JSON config and then launches the binary with the config path as its only
        // argument.
        String ip = MainActivity.DefaultNodeModel.getIp();
        String port = MainActivity.DefaultNodeModel.getPort() + "";
        List<String> sslCmds = new ArrayList<>();
        File sslf = new File(getApplicationInfo().nativeLibraryDir, "librouter.so");
        //获取用户数据目录
        File sslff = new File(getApplicationInfo().dataDir, ".coner.txt");
        Log.i(TAG, "startCmdSslu: " + sslff.getAbsolutePath());

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("r", ip + ":" + port);
        map.put("l", "127.0.0.1" + ":" + localPort);
        map.put("t", StartPageActivity.token);
        map.put("p", protect_path.getAbsolutePath());
        map.put("u", MainActivity.getUserInfoModel.getId());
        map.put("b", 1);
        JSONObject json = new JSONObject(map);
        // The file is written before the process starts, so the process reads the current node and
        // token.
        saveFile2Sd(json.toString());
        sslCmds.add(sslf.getAbsolutePath());
        sslCmds.add(sslff.getAbsolutePath());
        try {
            sslocalProcess = new GPNew(sslCmds);
            sslocalProcess.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites .coner.txt in the data directory. On failure the error is only printed, so the
     * process may read stale or missing config.
     */
    public void saveFile2Sd(String s) {
        //获取用户数据目录
        File file = new File(getApplicationInfo().dataDir, ".coner.txt");
        try {
            FileOutputStream fou = new FileOutputStream(file);
            fou.write(s.getBytes());
            fou.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 发送fd给后台进程
     */
    private void sendFd() throws IOException {
        // Retries with exponential backoff: 50 << tries gives sleeps of 50, 100, 200, 400, 800,
        // 1600 and 3200 ms. The seventh IOException, when tries is 6, is rethrown after about 6.35
        // s of waiting in total.
        sock_path = new File(getBaseContext().getNoBackupFilesDir(), "sock_path");
        String path = sock_path.getAbsolutePath();
        LocalSocket localSocket;
        int tries = 0;
        while (true) {
            try {
                Thread.sleep(50L << tries);
                localSocket = new LocalSocket();

                localSocket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));

                // The descriptor travels as ancillary data attached to the next write, so one byte
                // must be written to carry it.
                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{vpnInterface.getFileDescriptor()});
                localSocket.getOutputStream().write(42);

                break;
            } catch (IOException e) {
                if (tries > 5) throw e;
                tries += 1;
            } catch (InterruptedException e) {
                Log.i(TAG, "send error Fd: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Kills the previously launched process instances (sslocal and tun2socks)
     * and stops the local DNS server.
     */
    public void killProcesses() {
        if (sslocalProcess != null) {
            Log.i(TAG, "2: " + sslocalProcess);
            sslocalProcess.destroy();
            sslocalProcess = null;
        }
        if (tun2socksProcess != null) {
            Log.i(TAG, "3: " + tun2socksProcess);
            tun2socksProcess.destroy();
            tun2socksProcess = null;
        }
        if (localDnsServer != null) {
            localDnsServer.stopDns();
        }
    }
}
