/*
 * Observer that resubscribes to its Observable on error, up to three times, as long as
 * RequestHelper.checkStatus says the error can be retried. Values go to onFinalNext and the last
 * error goes to onFinalError, and subclasses override the empty hooks. The same instance is reused
 * for every attempt, so the retry counter is shared across them.
 */
package ru.zenlaro.android.restapi.requestWithRetry;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public abstract class RetryableObserver<T> implements Observer<T>{

    private final Observable<T> mObservable;
    private final int mTotalRetries = 3;
    private int mRetryCount = 0;

    RetryableObserver(final Observable<T> observable){
        this.mObservable = observable;
    }

    @Override
    public void onCompleted(){

    }

    @Override
    public void onError(Throwable e){
        if(RequestHelper.checkStatus(e)){
            // Post-increment compares the old count: counts 0, 1 and 2 each retry, and the fourth
            // error, seen at count 3, goes to onFinalError, which allows four subscriptions in
            // all.
            if(mRetryCount++ < mTotalRetries){
                Subscription subscription = retry();
                // The new Subscription is passed out so the caller can unsubscribe from the retry
                // as well.
                onRetrySubscription(subscription);
                return;
            }

            onFinalError(e);
        } else{
            onFinalError(e);
        }
    }

    private Subscription retry(){
        return mObservable.subscribe(this);
    }

    public void onFinalNext(T t){
    }

    public void onFinalError(Throwable e){
    }

    public void onRetrySubscription(Subscription subscription){
    }

    @Override
    public void onNext(T t){
        onFinalNext(t);
    }
}
