package com.obmetro.kl.tools.vpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protect server for the proxy process: it connects to the unix socket at protect_path, sends a
 * socket descriptor with one byte, and gets one byte back (0 = protected, 1 = failed). A protected
 * socket bypasses the VPN, so the proxy's traffic to the node does not loop into the tunnel.
 */
public class NetVpnThread extends Thread {
    private static final String TAG = "NetVpnThread";
    private final MyVPNService vpn;

    public NetVpnThread(MyVPNService vpn) {
        this.vpn = vpn;
        // <dataDir>/protect_path; for user 0 this is the /data/user/0/com.obmetro.kl/protect_path
        // written into the proxy's config.
        vpn.protect_path = new File(vpn.getApplicationInfo().dataDir, "protect_path");
    }

    @Override
    public void run() {
        LocalServerSocket serverSocket;
        try {
            // A path left by an earlier run would make bind fail.
            vpn.protect_path.delete();
            LocalSocket bindSocket = new LocalSocket();
            bindSocket.bind(new LocalSocketAddress(vpn.protect_path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(bindSocket.getFileDescriptor());
        } catch (Exception e) {
            Log.e(TAG, "bind failed: " + e);
            return;
        }
        while (true) {
            LocalSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (Exception e) {
                Log.e(TAG, "accept failed: " + e);
                return;
            }
            handle(socket);
        }
    }

    private void handle(LocalSocket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The descriptors arrive with the first byte, so read it before asking for them.
            in.read();
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            boolean ok = false;
            if (fds != null && fds.length > 0) {
                ok = true;
                for (FileDescriptor fd : fds) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
                    ok &= vpn.protect(pfd.getFd());
                    pfd.close();
                    Os.close(fd);
                }
            }
            out.write(ok ? 0 : 1);
        } catch (Exception e) {
            Log.e(TAG, "protect failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
