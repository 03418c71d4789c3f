/*
 * Keeps one process-wide table from host name to DnsRecord, which the local DNS server reads to
 * answer queries itself. searchIp and getRecord return whatever is stored. search also removes and
 * hides a record whose timeout, counted in epoch seconds, has passed.
 */
package com.obmetro.kl.tools.vpn;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostsFile {
    /**
     * Static, so every HostsFile instance shares one table. ConcurrentHashMap lets the server's
     * worker threads read and write it at once, but it throws on a null key or value.
     */
    public static Map<String, DnsRecord> map = new ConcurrentHashMap<String, DnsRecord>(); // 本地域名服務器中定制項

    /**
     * 解析协议规定的hosts file，实现自定义hosts file中域名的解析
     *
     * @param context 用于读取/assets中的hosts file
     */
    public void HostsFile(Context context) {
        AssetManager mgr = context.getAssets();
        BufferedReader br = null;
        String hostname;
        try {
            br = new BufferedReader(new InputStreamReader(mgr.open("")));
            while ((hostname = br.readLine()) != null) {
                String[] split = hostname.split(",");
                ArrayList<InetAddress> list = new ArrayList<InetAddress>();
                // Each line is split on commas; the first field is skipped and every later field
                // is resolved with InetAddress.getByName.
                for (int i = 0; i < split.length - 1; i++) {
                    list.add(InetAddress.getByName(split[i + 1]));
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // br is still null when open fails, and the close helper ignores null.
            IOUtils.close(br);
        }

    }

    public DnsRecord getRecord(String hostname) {
        return map.get(hostname);
    }

    public void putRecord(String hostname, DnsRecord record) {
        map.put(hostname, record);
    }


    /**
     * Gives the same result as getRecord: unlike search, it does no expiry check.
     */
    public DnsRecord searchIp(String hostname) {

        if (map.get(hostname) != null) {

            return map.get(hostname);
        } else return null;

    }

    /**
     * 搜索本地地址列表中是否有该记录
     * 如果超过了TTL，就返回null
     */
    public DnsRecord search(String hostname) {
        DnsRecord record = map.get(hostname);
        if (record == null) {
            return null;
        }
        // Example: with a timeout of 1000 and a clock of 1000 seconds, the record already counts
        // as expired and is removed.
        if (System.currentTimeMillis() / 1000 >= record.getTimeout()) {
            map.remove(hostname);
            return null;
        }
        return record;
    }


}
