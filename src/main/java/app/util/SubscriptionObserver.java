/*
 * Observer base that keeps its Disposable from onSubscribe so unsubscribe can dispose it;
 * completion and errors are ignored unless overridden.
 */
package app.util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class SubscriptionObserver<T> implements Observer<T> {
	private Disposable subscription;
	@Override
	public void onComplete() {}
	@Override
	public void onError(Throwable error) {}
	@Override
	public void onSubscribe(Disposable subscription) {
		this.subscription = subscription;
	}
	public void unsubscribe() {
		subscription.dispose();
	}
}
