package com.obmetro.kl.tools.vpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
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
    private volatile boolean isRunning = true;
    private LocalSocket bindSocket;
    private LocalServerSocket serverSocket;

    public NetVpnThread(MyVPNService vpn) {
        this.vpn = vpn;
        // <dataDir>/protect_path; for user 0 this is the /data/user/0/com.obmetro.kl/protect_path
        // written into the proxy's config.
        vpn.protect_path = new File(vpn.getApplicationInfo().dataDir, "protect_path");
    }

    @Override
    public void run() {
        try {
            // A path left by an earlier run would make bind fail.
            vpn.protect_path.delete();
            bindSocket = new LocalSocket();
            bindSocket.bind(new LocalSocketAddress(vpn.protect_path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(bindSocket.getFileDescriptor());
        } catch (Exception e) {
            Log.e(TAG, "bind failed: " + e);
            return;
        }
        while (isRunning) {
            LocalSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (Exception e) {
                if (isRunning) {
                    Log.e(TAG, "accept failed: " + e);
                }
                break;
            }
            handle(socket);
        }
        close();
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

    /**
     * Stops accepting and frees the socket path, so the next connection can bind it again.
     */
    public void stopThread() {
        isRunning = false;
        close();
    }

    private synchronized void close() {
        try {
            if (bindSocket != null) {
                // Unblocks accept(), which closing alone does not do on every Android version.
                Os.shutdown(bindSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
            }
        } catch (Exception e) {
            // not connected or already shut
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            if (bindSocket != null) {
                bindSocket.close();
                bindSocket = null;
            }
        } catch (Exception e) {
            // already closed
        }
        if (vpn.protect_path != null) {
            vpn.protect_path.delete();
        }
    }
}
