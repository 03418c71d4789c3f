package com.obmetro.kl.tools.vpn;

/**
 * 设置vpn的工作方式
 */

public class Mode {
    /**
     * 仅仅穿透出所有的tcp
     */
    public final static int TCP_ONLY = 0x0000;
    /**
     * 仅仅穿透udp
     */
    public final static int UDP_ONLY = 0x0001;
    /**
     * 穿透tcp和udp
     */
    public final static int TCP_AND_UDP = 0x0002;
}
