/*
 * Subscribes an Rx Observable through a RetryableObserver that resubscribes on retryable errors.
 * Final values and errors go to the caller's Observer, and the new Subscription from each retry
 * goes to a SubscriptionObserver. checkStatus decides whether an error may be retried.
 */
package ru.zenlaro.android.restapi.requestWithRetry;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.tools.Network;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class RequestHelper{

    /**
     * Only onNext and onError of the given observer are ever called, because RetryableObserver's
     * onCompleted is empty. The returned Subscription covers only the first attempt; later ones
     * arrive through subscriptionObserver.
     */
    public static <T> Subscription subscribeWithRetry(final Observable<T> observable, final Observer<T> observer,
                                                      final SubscriptionObserver subscriptionObserver){
        return observable.subscribe(new RetryableObserver<T>(observable){
            @Override
            public void onFinalNext(T response){
                observer.onNext(response);
            }

            @Override
            public void onFinalError(Throwable e){
                observer.onError(e);
            }

            @Override
            public void onRetrySubscription(Subscription subscription){
                subscriptionObserver.onSubscription(subscription);
            }
        });
    }


    /**
     * Returns true, meaning retry, unless either registration check flags the error. e must be an
     * Exception because it is cast before both checks.
     */
    static boolean checkStatus(Throwable e){
        boolean needRetry;
        boolean badRegistration = Utils.isRegistrationFailed((Exception) e);
        boolean expiredRegistration = Network.isRegistrationExpired((Exception) e);
        needRetry = !expiredRegistration && !badRegistration;
        return needRetry;
    }

}
