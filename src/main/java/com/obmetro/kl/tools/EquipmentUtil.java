package com.obmetro.kl.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class EquipmentUtil {

    /**
     * The value of the "Hardware" line of /proc/cpuinfo, or else of the first "model name" or
     * "Processor" line; "" when none can be read.
     */
    public static String getCpuName() {
        String name = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = br.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String label = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (label.equals("Hardware")) {
                    name = value;
                    break;
                }
                if (name.isEmpty() && (label.equals("model name") || label.equals("Processor"))) {
                    name = value;
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public static boolean isRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
