/*
 * Stand-in for the Alibaba real-person verification SDK, which no registry here serves: receives
 * the outcome of a verification on the main thread.
 */
package com.alibaba.security.realidentity;

public interface RPEventListener {

    void onFinish(RPResult auditResult, String code, String message);
}
