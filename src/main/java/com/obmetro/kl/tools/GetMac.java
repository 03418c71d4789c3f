/*
 * Finds the network interface named wlan0, ignoring case, and formats its hardware address as
 * upper-case hex pairs joined by colons; any failure yields an empty string, not an exception.
 */
package com.obmetro.kl.tools;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

public class GetMac {

    /**
     * The wlan0 hardware address as "AA:BB:CC:DD:EE:FF"; "" when there is no such interface or
     * the system hides the address.
     */
    public static String getMacFromHardware(Context context) {
        try {
            // Returns at the first wlan0 found; if the system gives no enumeration,
            // Collections.list throws and the catch turns that into "".
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Byte values format as unsigned, so -1 gives FF and 10 gives 0A.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
