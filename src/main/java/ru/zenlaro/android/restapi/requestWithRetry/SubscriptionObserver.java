/*
 * Callback that receives the Subscription created by each retry, so the caller can keep it for
 * unsubscribing.
 */
package ru.zenlaro.android.restapi.requestWithRetry;

import rx.Subscription;

public interface SubscriptionObserver{
    void onSubscription(Subscription subscription);
}
