/*
 * Callback with a typed success result and a failure message string.
 */
package com.obmetro.kl.inter;

public interface OnReturnResponseListener<T> {
    void OnSuccessCallback(T object);

    void OnFaildeCallback(String msg);
}
