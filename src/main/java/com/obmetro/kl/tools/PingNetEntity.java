package com.obmetro.kl.tools;

/**
 * One ping request and its result. pingTime is the average round trip in ms as text; it stays
 * FAILED_TIME when the host did not answer, so callers can always parse it.
 */
public class PingNetEntity {
    /**
     * Shown for an unreachable node: far above the 200 ms "slow" mark, and not 10000, which marks
     * an exclusive node.
     */
    public static final String FAILED_TIME = "9999";

    private String ip;
    private int pingCount;
    /**
     * Seconds when small (MainActivity passes 2), milliseconds from 100 up (GetSecondNodeModel
     * passes 1000).
     */
    private int timeOut;
    private StringBuffer resultBuffer;
    private String pingTime = FAILED_TIME;

    public PingNetEntity(String ip, int pingCount, int timeOut, StringBuffer resultBuffer) {
        this.ip = ip;
        this.pingCount = pingCount;
        this.timeOut = timeOut;
        this.resultBuffer = resultBuffer;
    }

    public String getIp() {
        return ip;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public StringBuffer getResultBuffer() {
        return resultBuffer;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }
}
