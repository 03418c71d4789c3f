/*
 * Callback with a typed success result and an integer failure code.
 */
package com.obmetro.kl.inter;

public interface OnUrlResponseListener<T> {
    void OnSuccessCallback(T object);

    void OnFaildeCallback(int code);
}
