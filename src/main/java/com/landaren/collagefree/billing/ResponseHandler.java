package com.landaren.collagefree.billing;

import android.content.Context;

import com.landaren.collagefree.billing.BillingService.RequestPurchase;
import com.landaren.collagefree.billing.BillingService.RestoreTransactions;
import com.landaren.collagefree.billing.Consts.PurchaseState;
import com.landaren.collagefree.billing.Consts.ResponseCode;

/**
 * Routes the store's answers to the one registered {@link PurchaseObserver}. A purchase state
 * change is written to the {@link PurchaseDatabase} before the observer hears of it.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/** Makes the observer the receiver of all answers, replacing any earlier one. */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** Removes the observer if it is the registered one. */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postBillingSupported(supported);
		}
	}

	public static void responseCodeReceived(Context context,
			RequestPurchase request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context,
			RestoreTransactions request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * Records the state change of an order, then tells the observer how many of the product
	 * are owned now.
	 */
	public static void purchaseResponse(Context context,
			PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		int quantity;
		PurchaseDatabase db = new PurchaseDatabase(context);
		try {
			quantity = db.updatePurchase(orderId, productId, purchaseState,
					purchaseTime, developerPayload);
		} finally {
			db.close();
		}
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postPurchaseStateChange(purchaseState, productId,
					quantity, purchaseTime, developerPayload);
		}
	}
}
