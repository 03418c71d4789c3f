/*
 * Holds open a VPN interface that captures every IPv4 route, from service creation until a stop
 * broadcast, an unbind or destruction. onCreate registers the stop receiver and then builds the
 * interface once. Each teardown path calls onRevoke and then stopVpn, which closes the descriptor
 * and clears both fields, so a second teardown finds nothing left to close.
 */
package com.obmetro.kl.tools.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.obmetro.kl.R;

import java.io.IOException;

public class MyKillService extends VpnService {
    private static final String TAG = "qaz";
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    private static final String VPN_DNS = "172.19.0.2";
    public static final String VPN_ADDRESS = "10.0.0.2"; // Only IPv4 support
    public static final String BROADCAST_STOP_VPN = "com.vpn.stop";
    private int mtuSize = 1500;
    private VPNRunnable vpnRunnable;
    private ParcelFileDescriptor vpnInterface = null;

    /**
     * Reacts only to the BROADCAST_STOP_VPN action, and ignores intents with no action.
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
        // From API 33 a runtime receiver must declare its export state, and RECEIVER_NOT_EXPORTED
        // limits it to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, new IntentFilter(BROADCAST_STOP_VPN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, new IntentFilter(BROADCAST_STOP_VPN));
        }
        // The runnable is created only when setup did not throw, and it wraps whatever descriptor
        // establish returned.
        if (setupKillVPN()) {
            vpnRunnable = new VPNRunnable(vpnInterface);
        }
    }

    /**
     * Returns false only when building throws. Because of the null check, a second call keeps the
     * existing interface.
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
                // establish returns null when the app has not been prepared for VPN, so
                // vpnInterface can still be null after a true return.
                vpnInterface = builder.establish();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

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
        // These fields are cleared even when close failed, so the next setup builds a fresh
        // interface.
        vpnInterface = null;
        vpnRunnable = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        onRevoke();
        stopVpn();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        onRevoke();
        stopVpn();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    /**
     * run busy-waits in 100 ms sleeps until stop sets the flag, then drops its descriptor
     * reference.
     */
    private class VPNRunnable implements Runnable {
        private boolean isStop = false;
        ParcelFileDescriptor vpnInterface;

        public VPNRunnable(ParcelFileDescriptor vpnInterface) {
            this.vpnInterface = vpnInterface;
        }

        public void stop() {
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
}
