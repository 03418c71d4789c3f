package com.obmetro.kl.tools.vpn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cached DNS answer for one name: its IPv4 addresses and CNAME targets (nicknames). It enters
 * the hostsFile cache as it is made.
 */
public class DnsRecord {
    private final long ttl;
    private final long timeout; // epoch seconds
    private final HostsFile hostsFile;
    // The DNS pool threads add while others read.
    private final CopyOnWriteArrayList<String> ips = new CopyOnWriteArrayList<String>();
    private final CopyOnWriteArrayList<String> nickNames = new CopyOnWriteArrayList<String>();

    public DnsRecord(String name, long ttl, long timeout, HostsFile hostsFile) {
        this.ttl = ttl;
        this.timeout = timeout;
        this.hostsFile = hostsFile;
        hostsFile.putRecord(name, this);
    }

    /**
     * The addresses; for a CNAME owner with none of its own, those cached for its target.
     */
    public List<String> getIps() {
        if (ips.isEmpty()) {
            for (String nickName : nickNames) {
                DnsRecord record = hostsFile.getRecord(nickName);
                if (record != null && record != this && !record.ips.isEmpty()) {
                    return record.ips;
                }
            }
        }
        return ips;
    }

    public long getTtl() {
        return ttl;
    }

    public long getTimeout() {
        return timeout;
    }

    public void addIpIfAbsent(String ip) {
        ips.addIfAbsent(ip);
    }

    /**
     * A target not cached yet is filed under this record, so the A records that follow the CNAME
     * in the same answer land here.
     */
    public void addNickNameIfAbsent(String nickName) {
        nickNames.addIfAbsent(nickName);
        if (hostsFile.getRecord(nickName) == null) {
            hostsFile.putRecord(nickName, this);
        }
    }
}
