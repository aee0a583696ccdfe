package com.landaren.collagefree.billing;

import android.content.Context;

import com.landaren.collagefree.billing.Consts.ResponseCode;

import store.billing.StoreBillingService;

/**
 * Sends billing requests to the store and routes each answer through {@link ResponseHandler}.
 */
public class BillingService {

	/** A request to buy one product. */
	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request for the orders the user already made. */
	public static class RestoreTransactions {
	}

	private Context mContext;
	private StoreBillingService mStore;

	public BillingService() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	private StoreBillingService store() {
		if (mStore == null) {
			mStore = StoreBillingService.bind(mContext);
		}
		return mStore;
	}

	/**
	 * Asks whether billing is supported; the answer goes to the observer later.
	 * 
	 * @return false when the store cannot be reached
	 */
	public boolean checkBillingSupported() {
		StoreBillingService store = store();
		if (store == null) {
			return false;
		}
		store.checkBillingSupported(new StoreBillingService.SupportListener() {
			public void onBillingSupported(boolean supported) {
				ResponseHandler.checkBillingSupportedResponse(supported);
			}
		});
		return true;
	}

	/**
	 * Asks the store to buy the product; the answer goes to the observer later.
	 * 
	 * @return false when the store cannot be reached
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		StoreBillingService store = store();
		if (store == null) {
			return false;
		}
		final RequestPurchase request = new RequestPurchase(productId,
				developerPayload);
		final Context context = mContext;
		store.requestPurchase(productId, developerPayload,
				new StoreBillingService.ResponseListener() {
					public void onResponseCode(int responseCode) {
						ResponseHandler.responseCodeReceived(context, request,
								ResponseCode.valueOf(responseCode));
					}
				});
		return true;
	}

	/**
	 * Asks the store for the orders already made; the answer goes to the observer later.
	 * 
	 * @return false when the store cannot be reached
	 */
	public boolean restoreTransactions() {
		StoreBillingService store = store();
		if (store == null) {
			return false;
		}
		final RestoreTransactions request = new RestoreTransactions();
		final Context context = mContext;
		store.restoreTransactions(new StoreBillingService.ResponseListener() {
			public void onResponseCode(int responseCode) {
				ResponseHandler.responseCodeReceived(context, request,
						ResponseCode.valueOf(responseCode));
			}
		});
		return true;
	}

	/** Disconnects from the store; answers still on their way are dropped. */
	public void unbind() {
		if (mStore != null) {
			mStore.unbind();
			mStore = null;
		}
	}
}
