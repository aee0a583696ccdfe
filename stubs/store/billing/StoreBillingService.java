/*
 * Stand-in for the store's billing service (the store app's in-app billing service, which
 * cannot be had here). It supports billing, answers every purchase request as canceled by the
 * user (nothing is ever paid), and finds no purchases to restore. Answers arrive later on the
 * main looper, as a real service's callbacks do. Binding goes through the host, so it fails
 * (no service) when the host cannot bind the store's billing action, as on a device without
 * the store app.
 */
package store.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class StoreBillingService {
	/** Response codes, as ordinals of the store's list of answers. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	/** The action the store's billing service is bound with. */
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	/** Receives whether billing is supported. */
	public interface SupportListener {
		void onBillingSupported(boolean supported);
	}

	/** Receives the response code of a request. */
	public interface ResponseListener {
		void onResponseCode(int responseCode);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mBound = true;
	private final Context mContext;
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private StoreBillingService(Context context) {
		mContext = context;
	}

	/** Connects to the store; null when there is no context or the store cannot be bound. */
	public static StoreBillingService bind(Context context) {
		if (context == null) {
			return null;
		}
		StoreBillingService service = new StoreBillingService(context);
		Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
		if (!context.bindService(intent, service.mConnection, Context.BIND_AUTO_CREATE)) {
			return null;
		}
		return service;
	}

	/** Drops the connection; answers not yet delivered are discarded. */
	public void unbind() {
		mBound = false;
		mContext.unbindService(mConnection);
	}

	public void checkBillingSupported(final SupportListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onBillingSupported(true);
			}
		});
	}

	/** The purchase is never paid: the answer is always RESULT_USER_CANCELED. */
	public void requestPurchase(String productId, String developerPayload,
			final ResponseListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onResponseCode(RESULT_USER_CANCELED);
			}
		});
	}

	/** There is nothing to restore: RESULT_OK, and no purchase state is reported. */
	public void restoreTransactions(final ResponseListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onResponseCode(RESULT_OK);
			}
		});
	}

	private void deliver(final Runnable answer) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mBound) {
					answer.run();
				}
			}
		});
	}
}
