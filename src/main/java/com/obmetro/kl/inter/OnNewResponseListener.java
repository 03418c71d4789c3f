/*
 * Callback with a typed success result and a failure carrying no details.
 */
package com.obmetro.kl.inter;

public interface OnNewResponseListener<T> {
    void OnSuccessCallback(T object);

    void OnFaildeCallback();
}
