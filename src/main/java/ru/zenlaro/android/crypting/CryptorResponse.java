/*
 * Single callback through which the crypting tasks deliver their result.
 */
package ru.zenlaro.android.crypting;

public interface CryptorResponse {
    void onResponseReceived(Object result);
}
