package com.landaren.collagefree.billing;

import android.app.Activity;
import android.os.Handler;

import com.landaren.collagefree.billing.BillingService.RequestPurchase;
import com.landaren.collagefree.billing.BillingService.RestoreTransactions;
import com.landaren.collagefree.billing.Consts.PurchaseState;
import com.landaren.collagefree.billing.Consts.ResponseCode;

/**
 * Receives the billing answers routed by {@link ResponseHandler}. Every callback runs on the
 * Handler given to the constructor, and none runs once the activity is finishing or destroyed.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** Whether the store supports in-app billing. */
	public abstract void onBillingSupported(boolean supported);

	/** An order changed state; quantity is how many of the item are now owned. */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload);

	/** The store's answer to a purchase request. */
	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	/** The store's answer to a restore request. */
	public abstract void onRestoreTransactionsResponse(
			RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState,
			final String itemId, final int quantity, final long purchaseTime,
			final String developerPayload) {
		post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity,
						purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final RequestPurchase request,
			final ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final RestoreTransactions request,
			final ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	private void post(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				// A callback may show dialogs, which a finished activity can no longer do.
				if (mActivity.isFinishing() || mActivity.isDestroyed()) {
					return;
				}
				callback.run();
			}
		});
	}
}
