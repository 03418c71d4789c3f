package com.obmetro.kl.tools.vpn;

/**
 * Protocol constants from SOCKS5 (RFC 1928): version, command and address-type codes.
 */
public class NetConstant {
    //<editor-fold desc="SOCKS映射">
    /**
     * SOCKS5版本
     */
    public static final int SOCKS_VERSION = 0x05;

    /**
     * CONNECT命令
     */
    public static final int SOCKS_CMD_CONNECT = 1;

    /**
     * BIND命令
     */
    public static final int SOCKS_CMD_BIND = 2;

    /**
     * UDP ASSOCIATE命令
     */
    public static final int SOCKS_CMD_UDP_ASSOCIATE = 3;

    /**
     * 正在连接的IPv4地址
     */
    public static final int SOCKS_ATYP_IPV4 = 0x01;

    /**
     * 正在连接的域名
     */
    public static final int SOCKS_ATYP_DOMAINNAME = 0x03;

    /**
     * 正在连接的IPv6地址
     */
    public static final int SOCKS_ATYP_IPV6 = 0x04;

    /**
     * Number of bytes of an IPv6 address.
     */
    public static final int SOCKS_IPV6_LENGTH = 16;
    //</editor-fold desc="SOCKS映射">

}
