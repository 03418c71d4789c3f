/*
 * Runs a DNS server on a local UDP port. It answers from the shared HostsFile table when it can,
 * and otherwise relays the query through a SOCKS5 proxy's UDP relay to a remote DNS server.
 * startDns binds locDnsPort on a new thread that receives datagrams and hands each one to a
 * QueryTask on a six-thread pool; stopDns sets the kill flag and closes the socket to end that
 * loop. A task either answers from a stored DnsRecord or wraps the query in a SOCKS5 UDP header
 * and sends it to the proxy. It then strips the header from the reply, returns the reply to the
 * client and turns its answers into DnsRecord objects.
 */
package com.obmetro.kl.tools.vpn;

import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class LocalDnsServer {
    static final String Tag = "sdn";
    public static int i = 0;
    final MyVPNService vpn;

    /**
     * Sets the size of each receive buffer, so a longer datagram is cut to this length;
     * tcpReadSocks5Response also refuses answers longer than this.
     */
    private final int UDP_MAX_SIZE = 512;                               // 最大UDP报文長度

    /**
     * Written as two big-endian bytes after the address in both SOCKS5 request forms.
     */
    private short rmtDnsPort = 53;                                    // 遠端服務器dns端口號

    /**
     * May be an IPv4 or IPv6 literal or a host name; parseAddress decides which SOCKS5 address
     * type is sent.
     */
    private String rmtDnsAddr = "8.8.4.4";                          // 遠端服務器dns地址，可以sock5訪問到的
    private String locProxyAddr = "127.0.0.1";                     // 本地代理服務器的地址，可以訪問到dns域名服務器
    private int locProxyPort = 1080;                               // 本地代理服務器的端口號
    private HostsFile hostsFile = new HostsFile();                  // 自定義hosts file的映射表

    private int locDnsPort = 1133;                                   // 本地查詢服務的端口號
    /**
     * Volatile because the server thread writes these while other threads read or set them.
     * isRunning turns true only once the port is bound.
     */
    private volatile boolean isRunning = false;                      // 表明當前服務器的狀態
    private volatile boolean killServer = false;                     // 停止服務器的標志
    private Thread serverThread = null;                              // 服務器工作線程
    private DatagramSocket socket = null;                            // the bound port, closed by stopDns
    /**
     * With six workers, at most six queries are handled at once; further datagrams wait in the
     * pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(6);   // 線程池，用於執行每一個udp指令。


    LocalDnsServer(MyVPNService mvps) {
        vpn = mvps;
    }

    public String getLocProxyAddr() {
        return locProxyAddr;
    }

    public void setLocProxyAddr(String locProxyAddr) {
        // Proxy and remote settings are read on every query, so a change applies from the next
        // query on.
        this.locProxyAddr = locProxyAddr;
    }

    public int getLocProxyPort() {
        return locProxyPort;
    }

    public void setLocProxyPort(int locProxyPort) {
        this.locProxyPort = locProxyPort;
    }

    public short getRmtDnsPort() {
        return rmtDnsPort;
    }

    public void setRmtDnsPort(short rmtDnsPort) {
        this.rmtDnsPort = rmtDnsPort;
    }

    public String getRmtDnsAddr() {
        return rmtDnsAddr;
    }

    public void setRmtDnsAddr(String rmtDnsAddr) {
        this.rmtDnsAddr = rmtDnsAddr;
    }

    public int getLocDnsPort() {
        return locDnsPort;
    }

    public void setLocDnsPort(int locDnsPort) {
        // Read only when startDns binds, so a change reaches a running server only after a
        // restart.
        this.locDnsPort = locDnsPort;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stopDns() {
        // Closing the socket ends the blocked receive and frees the port for the next connection.
        killServer = true;
        // socket is null when the port was never bound.
        if (socket != null) {
            socket.close();
        }
    }

    public void forceStopIfNeed() {
        // An interrupt alone does not end a blocking DatagramSocket.receive, so stopDns also
        // closes the socket.
        if (null != serverThread && isRunning && serverThread.isAlive()) {
            serverThread.interrupt();
            stopDns();
        }
    }

    public void startDns() {

        // Guards only against a server that has already bound its port.
        if (isRunning) return;
        // Resetting the flag lets a server stopped by stopDns be started again.
        killServer = false;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket udpServer = null;
                try {
                    // If the port cannot be bound, the thread logs it and ends, and isRunning stays
                    // false.
                    udpServer = new DatagramSocket(locDnsPort);
                    // Published to the field so stopDns can close it from another thread.
                    socket = udpServer;
                } catch (Exception e) {
                    Log.e(Tag, "bind failed: " + e);
                }
                if (udpServer != null) {
                    isRunning = true;
                    while (!killServer) {
                        // Each datagram needs a fresh buffer, because the queued task reads it
                        // while this loop is already receiving the next one.
                        byte[] buffer = new byte[UDP_MAX_SIZE];
                        final DatagramPacket dp = new DatagramPacket(buffer, UDP_MAX_SIZE);

                        try {
                            udpServer.receive(dp); // 阻塞函數
                            executorService.submit(new QueryTask(udpServer, dp));
                        } catch (IOException e1) {
                            // After stopDns closes the socket, receive throws here; the loop then
                            // sees killServer and exits.
                            e1.printStackTrace();
                        }
                    }
                    // Frees the port, and isRunning then lets a later startDns bind again.
                    udpServer.close();
                    isRunning = false;
                }
            }
        });
        serverThread.start();
    }

    /**
     * 判斷這個ip的地址是ipv4還是ipv6
     *
     * @param address ipv4或ipv6地址的字符串形式
     * @return InetAddress對象
     */
    public InetAddress parseAddress(String address) {
        InetAddress inetAddress = Os.inet_pton(OsConstants.AF_INET, address);
        if (null == inetAddress) {
            inetAddress = Os.inet_pton(OsConstants.AF_INET6, address);
            if (null == inetAddress) {
                return null;
            }
        }
        return inetAddress;
    }

    /**
     * 获取从远端服务器查询ipaddr的结果，DNS服务器的地址、端口号在此函数内设置
     *
     * @param query dns协议中查询报文报文
     * @return 远端服务器查询结果
     */
    public byte[] remoteDnsQuery(byte[] query) throws IOException {
        // 1024 bytes covers a 512-byte DNS reply plus the SOCKS5 relay header for any address
        // type, which is at most 262 bytes.
        byte[] receive = new byte[1024];
        DatagramPacket packet = new DatagramPacket(receive, receive.length);
        try (DatagramSocket dnsProxySocket = new DatagramSocket()) {
            // Waits at most 800 ms for the reply. A timeout, like any send or receive failure,
            // makes the method return null.
            dnsProxySocket.setSoTimeout(800);
            // The datagram goes to the proxy's UDP relay, not to the DNS server; the proxy
            // forwards it to the address and port written in the header.
            dnsProxySocket.send(new DatagramPacket(udpSendSocks5DnsQuery(query), udpSendSocks5DnsQuery(query).length, new InetSocketAddress(locProxyAddr, locProxyPort)));
            dnsProxySocket.receive(packet);
        } catch (Exception e) {
            return null;
        }
        // Only the received length is passed on, so the unused tail of the buffer is not taken as
        // DNS data.
        return udpReadSocks5Response(Arrays.copyOf(receive, packet.getLength()));
    }

    /**
     * 向socks5代理服务器发送dns查询报文，在这里完成udp联通的连接，发送代理头等工作
     *
     * @param socks5Stream socks5代理服务器对应的流
     * @param query        dns协议查询报文
     * @return true/false表示是否发送成功
     */
    public boolean tcpSendSocks5DnsQuery(DataOutputStream socks5Stream, byte[] query) throws IOException {
        // Room for the 11 fixed bytes and the longest address form: 16 IPv6 bytes, or a length byte
        // and the name.
        ByteBuffer buffer = ByteBuffer.allocateDirect(27 + rmtDnsAddr.length() + query.length);
        // 先进行socks5连接的第一步，问好和发送支持的服务信息
        buffer.put((byte) NetConstant.SOCKS_VERSION);
        // The greeting offers one method, method 0 (no authentication). The CONNECT request
        // follows in the same write, without waiting for the proxy's choice.
        buffer.put((byte) 1);
        buffer.put((byte) 0);
        // 发送远端服务器dns地址，和端口号
        buffer.put((byte) NetConstant.SOCKS_VERSION);       // socks5代理协议的版本号
        buffer.put((byte) NetConstant.SOCKS_CMD_CONNECT);       // 表示tcp连接方式
        buffer.put((byte) 0);       // 保留项
        InetAddress inetAddress = parseAddress(rmtDnsAddr);
        if (null == inetAddress) {
            buffer.put((byte) NetConstant.SOCKS_ATYP_DOMAINNAME);   // 表示addr的域名形式
            buffer.put((byte) rmtDnsAddr.length());
            buffer.put(rmtDnsAddr.getBytes(Charset.forName("utf-8")));
        } else if (inetAddress instanceof Inet4Address) {
            buffer.put((byte) NetConstant.SOCKS_ATYP_IPV4);   // 表示addr的ipv4地址形式
            buffer.put(inetAddress.getAddress());
        } else {
            buffer.put((byte) NetConstant.SOCKS_ATYP_IPV6);   // 表示addr的ipv6地址形式
            buffer.put(inetAddress.getAddress());
        }
        buffer.putShort(rmtDnsPort);
        // The two-byte length before the query is the DNS-over-TCP framing that the remote server
        // reads once the tunnel is open.
        buffer.putShort((short) query.length);
        buffer.put(query);
        buffer.flip();
        try {
            // flip set the limit to the bytes actually written, so only those are sent and not the
            // spare capacity.
            byte[] data = new byte[buffer.limit() - buffer.position()];
            buffer.get(data);
            socks5Stream.write(data);
            socks5Stream.flush();
            return true;
        } catch (Exception e) {
            // A failed write or flush is reported as false rather than thrown.
            return false;
        }
    }

    /**
     * 往socks5服務器發送的udp報文中添加socks5代理的包裝頭部
     *
     * @param query udp报文
     * @return 添加包装后的报文
     */
    public byte[] udpSendSocks5DnsQuery(byte[] query) throws IOException {
        // Room for the 6 fixed bytes and the longest address form: 16 IPv6 bytes, or a length byte
        // and the name.
        ByteBuffer buffer = ByteBuffer.allocateDirect(22 + rmtDnsAddr.length() + query.length);
        // 发送远端服务器dns地址，和端口号
        buffer.putShort((short) 0);     // 保留字节为两个0，无意义
        buffer.put((byte) 0);       // FRAG字段为0
        InetAddress inetAddress = parseAddress(rmtDnsAddr);
        if (null == inetAddress) {
            buffer.put((byte) NetConstant.SOCKS_ATYP_DOMAINNAME);   // 表示addr的域名形式
            buffer.put((byte) rmtDnsAddr.length());
            buffer.put(rmtDnsAddr.getBytes(Charset.forName("utf-8")));
        } else if (inetAddress instanceof Inet4Address) {
            buffer.put((byte) NetConstant.SOCKS_ATYP_IPV4);   // 表示addr的ipv4地址形式
            buffer.put(inetAddress.getAddress());
        } else {
            buffer.put((byte) NetConstant.SOCKS_ATYP_IPV6);   // 表示addr的ipv6地址形式
            buffer.put(inetAddress.getAddress());
        }
        buffer.putShort(rmtDnsPort);
        buffer.put(query);
        buffer.flip();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data, 0, data.length);
        return data;
    }

    /**
     * 读取代理服务器的消息头，如果遇到错误，就返回空
     *
     * @param socks5Stream socks5代理服务器对应的流
     * @return 真正的dns查询回应，不包括代理服务器添加的头部
     */
    private byte[] tcpReadSocks5Response(DataInputStream socks5Stream) {
        try {
            ByteBuffer head = ByteBuffer.allocateDirect(272);
            // The greeting and CONNECT were sent together, so the first two bytes are the method
            // reply (version, 0). The next four begin the CONNECT reply: version, status 0,
            // reserved byte and the address type at index 5.
            for (int i = 0; i < 6; i++)
                head.put((byte) socks5Stream.read());
            if (head.get(0) != NetConstant.SOCKS_VERSION || head.get(1) != 0 || head.get(2) != NetConstant.SOCKS_VERSION || head.get(3) != 0) {
                return null;
            }
            // 地址与端口的总长度
            int count;
            switch (head.get(5)) {
                case NetConstant.SOCKS_ATYP_IPV4:   // ipv4地址
                    count = 4 + 2;
                    break;
                case NetConstant.SOCKS_ATYP_DOMAINNAME:   // 域名地址
                    head.put((byte) socks5Stream.read());
                    count = head.get(6) + 1 + 2;
                    break;
                case NetConstant.SOCKS_ATYP_IPV6:   // ipv6地址
                    count = NetConstant.SOCKS_IPV6_LENGTH + 2;
                    break;
                default:
                    return null;
            }
            // Reads the address, the port and the two-byte length prefix. For IPv4, count is 6, so
            // eight bytes land at indices 6 to 13 and the length is read from index 12.
            for (int i = 0; i < count + 2; i++) {
                head.put((byte) socks5Stream.read());
            }
            // Limiting to what was read keeps getShort from reading past the received bytes.
            head.limit(head.position());
            head.position(count + 6);
            int ans_length = head.getShort();
            // getShort is signed, so a prefix above 32767 arrives negative and is rejected, along
            // with zero and anything over 512.
            if (ans_length > UDP_MAX_SIZE || ans_length <= 0) return null;
            byte[] ans = new byte[ans_length];
            // A stream that ends before the whole answer arrives gives null.
            if (safeRead(socks5Stream, ans, 0, ans_length)) return ans;
        } catch (Exception e) {        // 不管是否出现异常，都返回null
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * 从回复报文中，过滤到代理服务器的头部信息，获取真正回复的dns报文
     *
     * @param response dns代理服务器返回的报文。
     * @return 去掉代理服务器头部的dns报文回复。
     */
    private byte[] udpReadSocks5Response(byte[] response) {
        try {
            int count = 0;
            // The relay header is two reserved bytes, a FRAG byte, the address type at index 3,
            // the address and a two-byte port; count is its total length. For IPv4 that is 4 + 4 +
            // 2 = 10, so a 50-byte datagram yields a 40-byte DNS message.
            switch (response[3]) {
                case NetConstant.SOCKS_ATYP_IPV4:
                    count = 6 + 4;
                    break;
                case NetConstant.SOCKS_ATYP_DOMAINNAME:
                    // For a name, index 4 holds its length; the +1 counts that length byte itself.
                    count = 6 + response[4] + 1;
                    break;
                case NetConstant.SOCKS_ATYP_IPV6:
                    count = 6 + NetConstant.SOCKS_IPV6_LENGTH;
                    break;
                default:
                    return null;
            }
            byte ans[] = new byte[response.length - count];
            for (int i = 0; i < response.length - count; i++) {
                ans[i] = response[i + count];
            }
            return ans;
        } catch (Exception e) {
            // A datagram shorter than its header makes the index or the array size invalid; that
            // exception lands here and null is returned.
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * 从输入流中读取固定长度的字节，读取量不够，则返回false
     *
     *
     * @param toRead 需要读取的字节数
     * @return true/false表示是否读取成功
     */
    private boolean safeRead(InputStream ins, byte[] buffer, int offset, int toRead) {
        try {
            // Refuses a range that would not fit in buffer before reading anything.
            if (buffer.length < offset + toRead) {
                return false;
            }
            int read = 0;
            while (read < toRead) {
                // read may return fewer bytes than asked, so the loop goes on at the advanced
                // offset until toRead bytes have arrived.
                int m = ins.read(buffer, offset, toRead - read);
                if (m == -1) {
                    return false;
                }
                read += m;
                offset += m;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 線程池裡面線程執行的任務。
     */
    class QueryTask implements Runnable {
        /**
         * Holds the datagram together with the server socket, so the reply leaves from the port
         * the client queried.
         */
        private final DatagramPacket packet;
        private final DatagramSocket udpServer;

        public QueryTask(DatagramSocket _udpServer, DatagramPacket _packet) {
            this.packet = _packet;
            this.udpServer = _udpServer;
        }

        @Override
        public void run() {
            try {
                // Cleared only when a stored record supplies at least one IP; otherwise the query
                // goes on to the remote server.
                boolean doListener = true;

                /**
                 * 第一步：先到本地hosts file中搜索，若存在則返回
                 */
                Message messageOld = new Message(packet.getData());
                Header head = messageOld.getHeader();
                // dnsjava prints an absolute name with a trailing dot, and that form is the key
                // looked up in the table.
                final Name name = messageOld.getQuestion().getName();//当前需要查找的域名

                if (hostsFile != null
                        && hostsFile.searchIp(name.toString())!=null
                        ) {
                    //定制項日志
                    Log.i("sdn", "processMessage: "+name.toString()+hostsFile.searchIp(name.toString()).getIps());

                    // The reply reuses the query's ID so the client can match it. It echoes RD and
                    // sets QR to mark a response, along with RA.
                    Message message = new Message(head.getID());
                    if (head.getFlag(Flags.RD)) {
                        message.getHeader().setFlag(Flags.RD);
                    }
                    message.getHeader().setFlag(Flags.QR);
                    message.getHeader().setFlag(Flags.RA);

                    message.addRecord(messageOld.getQuestion(), Section.QUESTION);
                    //該域名已經存在，則直接返回結果

                    DnsRecord record = hostsFile.getRecord(name.toString());
                    List<String> ips;
                    if (record == null || (ips = record.getIps()) == null || ips.size() <= 0) {
                        doListener = true;
                    } else {
                        for (String ip : ips) {
                            // Adds one A record per stored IP, each carrying the stored TTL.
                            message.addRecord(
                                    new ARecord(name, DClass.IN, record.getTtl(),
                                            InetAddress.getByName(ip)), Section.ANSWER);
                        }
                        doListener = false;
                    }
                    byte[] msg = message.toWire();
                    // Sent to the source address and port of the query.
                    udpServer.send(new DatagramPacket(msg, msg.length, packet.getAddress(), packet.getPort()));
                    Log.i("sdn", "本地processMessage: " +  packet.getAddress()+packet.getPort());

                }
                /* 第一步结束 */
                /**
                 * 第二步：向远端服务器查询dns地址，获取回复并写入本地文件表，返回结果
                 */
                if (doListener) {
                    Log.i("sdn", "域名：" + name);
                    // Only the received bytes are forwarded, not the whole 512-byte buffer.
                    byte[] querySocks5 = Arrays.copyOf(packet.getData(), packet.getLength());
                    byte[] queryReply = remoteDnsQuery(querySocks5);  // 從遠端服務器獲取域名信息。
                    if (queryReply != null) {
                        // The client gets the remote reply unchanged before its records are read
                        // here.
                        udpServer.send(new DatagramPacket(queryReply, queryReply.length, packet.getAddress(), packet.getPort()));
                        Message mes = new Message(queryReply);
                        Log.i("sdn", "#############");
                        /* ANSWER中可能会存在多个ip地址，返回多个ip */
                        final Record[] answerArray = mes.getSectionArray(Section.ANSWER);
                        Log.i("sdn", "answer count: " + answerArray.length);

                        for (final Record record : answerArray) {
                            String group = record.getName().toString();
                            // For an A record this is the dotted address; for a CNAME it is the
                            // target name, which is stored as a nickname.
                            String ip = record.rdataToString();
                            // Keyed by the owner name of each answer record, so in a CNAME chain
                            // the alias and the target get separate records.
                            DnsRecord dnsRecord = hostsFile.getRecord(group);
                            if (dnsRecord == null) {
                                // The timeout counts in epoch seconds, matching HostsFile.search.
                                // At 1,000,000 s it becomes 1,086,400 s, whatever the record's
                                // TTL.
                                long timeout = System.currentTimeMillis() / 1000 + 86400;//所有TTL的Timeout設置爲一天
                                dnsRecord = new DnsRecord(group, record.getTTL(), timeout, hostsFile);
                                Log.i("ttl", "ttl" + record.getTTL());
                                Log.i("ttl", "ttl" + group);
                            }
                            // Answer types other than A and CNAME, such as AAAA, add nothing to
                            // the record.
                            if (record.getType() == Type.A) {
                                dnsRecord.addIpIfAbsent(ip);
                            } else if (record.getType() == Type.CNAME) {
                                dnsRecord.addNickNameIfAbsent(ip);
                            }
                            Log.i("sdn", group + "         " + ip);
                        }
                        Log.i("sdn", "write back ##############");
                    } else {
                        Log.i("sdn", "dns query failed!");
                    }
                }

                /* 第二步结束 */
            } catch (Exception e) {
                // Any parse, lookup or send failure ends this query with a log line and no further
                // reply from this task.
                Log.e(Tag, "query failed: " + e);
            }
        }
    }


}
