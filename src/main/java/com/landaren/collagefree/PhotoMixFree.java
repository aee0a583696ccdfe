/*
 * Free edition of the collage activity that unlocks features by product id and shows ads until ad
 * removal is bought. Owned ids sit in mOwnedItems, which is filled from the purchase database on a
 * background thread each time the activity starts and changed by the billing observer's callbacks.
 * Each gated action checks that set and opens the purchase picker when the item is missing. The
 * picker returns a chosen SKU through onActivityResult, which passes it to the billing service.
 * Past transactions are restored until a successful restore sets a flag in the preferences.
 */
package com.landaren.collagefree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.landaren.collage_base_lib.PhotoMix;
import com.landaren.collagefree.billing.BillingService;
import com.landaren.collagefree.billing.CollagePurchaseActivity;
import com.landaren.collagefree.billing.Consts;
import com.landaren.collagefree.billing.PurchaseDatabase;
import com.landaren.collagefree.billing.PurchaseObserver;
import com.landaren.collagefree.billing.ResponseHandler;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PhotoMixFree extends PhotoMix {
	
	/**
	 * Preference key that is set to true after a successful restore response, so restoreDatabase
	 * stops asking for restores.
	 */
	public static final String DB_INITIALIZED = "db_initialized";
	private static final String TAG = "JORDAN";
	private static final int REQUEST_PURCHASE_ITEM = 666666;
	AdView adView;

	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Product ids the user owns; every feature check below reads it, and the database loader adds
	 * to it only through a post on mHandler.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Developer payload sent with each purchase request; nothing in this class assigns it, so
	 * requests carry null.
	 */
	private String mPayloadContents = null;

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		adView = (AdView) this.findViewById(R.id.adView);

		// Created on the UI thread in onCreate, so runnables posted from the loader thread run
		// back on the UI thread.
		mHandler = new Handler();
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Check if billing is supported.
		ResponseHandler.register(mDungeonsPurchaseObserver);
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}

		mPurchaseDatabase = new PurchaseDatabase(this);

		ResponseHandler.register(mDungeonsPurchaseObserver);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Owned items are reloaded each time the activity becomes visible; the loaded ids are
		// merged into the existing set.
		initializeOwnedItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
		// Releases the database and the billing service created in onCreate.
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

	/**
	 * Ownership of "collage_001" decides the ads: they load when it is absent, and the ad view is
	 * hidden when it is present.
	 */
	private void updatePurchasedOptions() {
		synchronized (this) {
			if (!mOwnedItems.contains("collage_001")) {
				showAds();
			} else {
				hideAds();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result from the picker starts a purchase, so leaving the picker
		// without buying does nothing.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case REQUEST_PURCHASE_ITEM:

				String mSku = data
						.getStringExtra(CollagePurchaseActivity.PURCHASE_SKU);
				// When the request cannot be sent, the not-supported dialog is shown; the outcome
				// of a sent request arrives later through the observer.
				if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
				break;
			}
		}
	}

	private void showAds() {
		AdRequest request = new AdRequest();
		request.addTestDevice("83BDA3B603CA2BA45823402133F5F9BE");

		request.setGender(AdRequest.Gender.FEMALE);

		// Start loading the ad in the background.
		adView.loadAd(request);
	}

	private void hideAds() {
		adView.setVisibility(View.GONE);
	}

	/**
	 * acccion para obtener una nueva foto
	 */
	@Override
	public void elegirImagen(View v) {
		// When the canvas already holds MAX_FREE_PHOTOS or more and "collage_002" is not owned,
		// the purchase picker opens instead of the image chooser.
		if (lienzo.getPhotos().size() >= MAX_FREE_PHOTOS
				&& !mOwnedItems.contains("collage_002")) {
			showFreeWarning();
		} else {
			super.elegirImagen(v);
		}
	}

	/**
	 * accion para tirarse una foto
	 */
	@Override
	public void imageFromCamera(View v) {
		if (lienzo.getPhotos().size() >= MAX_FREE_PHOTOS
				&& !mOwnedItems.contains("collage_002")) {
			showFreeWarning();
		} else {
			super.imageFromCamera(v);
		}
	}

	@Override
	public void launchStampChooser() {
		if (lienzo.getPhotos().size() >= MAX_FREE_PHOTOS
				&& !mOwnedItems.contains("collage_002")) {
			showFreeWarning();
		} else {
			super.launchStampChooser();
		}
	}

	@Override
	protected void elegirMultipleImagen(boolean multiple) {
		// The caller's multiple argument is replaced by limited, so the superclass receives true
		// exactly when "collage_002" is not owned.
		boolean limited = !mOwnedItems.contains("collage_002");
		if (lienzo.getPhotos().size() >= MAX_FREE_PHOTOS
				&& limited) {
			showFreeWarning();
		} else {
			super.elegirMultipleImagen(limited);
		}
	}

	@Override
	protected void aviaryEdit() {
		// Image editing requires "collage_005"; without it the purchase picker opens.
		if (mOwnedItems.contains("collage_005")) {
			super.aviaryEdit();
		} else {
			// show warning:
			showFreeWarning();
		}
	}

	@Override
	protected boolean saveInHd() {
		// Hook read by the superclass: HD saving is allowed only with "collage_003".
		return mOwnedItems.contains("collage_003");
	}

	@Override
	protected boolean fullTextEdition() {
		// Hook read by the superclass: full text editing is allowed only with "collage_004".
		return mOwnedItems.contains("collage_004");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// The purchase entry comes from the superclass menu and is made visible only in this
		// edition.
		menu.findItem(R.id.menu_iab).setVisible(true);
		return res;
	}

	/**
	 * mostramos notificacion de pro
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The purchase entry returns false after launching billing; all other items go to the
		// superclass.
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.menu_iab:
			startInAppBilling();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * Invitamos al usuario a comprar las opciones pro.
	 */
	private void showFreeWarning() {
		// Every feature gate ends here, so reaching a limit takes the user straight to the
		// purchase picker.
		startInAppBilling();
	}

	protected void startInAppBilling() {   
		// Support is checked again on each launch; if it fails, the cannot-connect dialog replaces
		// the picker.
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		} else {
			Intent iab = new Intent(this, CollagePurchaseActivity.class);
			ArrayList<String> data = new ArrayList<String>();
			// Owned ids are copied into an ArrayList for the string-list extra, so the picker can
			// disable items that are already owned.
			data.addAll(mOwnedItems);
			iab.putExtra(CollagePurchaseActivity.INTENT_OWNED_ITEMS, data);
			// The request code ties the picker's result back to onActivityResult.
			this.startActivityForResult(iab, REQUEST_PURCHASE_ITEM);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			// Any other id builds no dialog.
			dialog = null;
		}
		return dialog;
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	private Dialog createDialog(int titleId, int messageId) {
		// Locale placeholders in the help URL are filled before parsing, and the "learn more"
		// button opens the result.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog cannot be cancelled; OK just closes it, and "learn more" opens the help URI
		// in a viewer.
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}

	/**
	 * Replaces the language and/or country of the device into the given help
	 * center URL.
	 * 
	 * @param helpUrl
	 *            the help center URL
	 * @return the help center URL with the language and country code replaced
	 */
	private String replaceLanguageAndRegion(String helpUrl) {
		// With a device locale of en_US, "%lang%" becomes "en" and "%region%" becomes "us"; a URL
		// with neither placeholder is returned unchanged.
		if (helpUrl.contains("%lang%") || helpUrl.contains("%region%")) {

			// Substitute language and or region if present in the Help URL
			Locale locale = Locale.getDefault();
			helpUrl = helpUrl.replace("%lang%", locale.getLanguage()
					.toLowerCase());
			helpUrl = helpUrl
					.replace("%region%", locale.getCountry().toLowerCase());
		}
		return helpUrl;
	}

	void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		// The flag is set only when a restore response is RESULT_OK, so a failed restore is asked
		// for again the next time billing reports as supported.
		if (!initialized) {
			mBillingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads purchased items from the database (ownedItems) and initializes the
	 * UI.
	 * 
	 */
	private void initializeOwnedItems() {
		// The database query runs off the UI thread, and its result is handed back through
		// mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	/**
	 * This is used in a different thread - outside initializeOwnedItems().
	 */
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// With no cursor, the set and the ad state are left as they are.
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			// The "_id" column holds the product id; a missing column throws, and the finally
			// block still closes the cursor.
			int productIdCol = cursor
					.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// Add the set of owned items in a batch on the UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Loaded ids are merged into the set rather than replacing it, then the ad state
				// is refreshed.
				mOwnedItems.addAll(ownedItems);
				updatePurchasedOptions();
			}
		});
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that we can update the UI.
	 * 
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		/**
		 * Passes this activity and the UI handler to the base observer.
		 */
		public DungeonsPurchaseObserver(Handler handler) {
			super(PhotoMixFree.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Answer to checkBillingSupported: when billing is supported, the restore check runs.
			if (supported) {
				restoreDatabase();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}

		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// A purchase adds the id, and a cancel or refund removes it; other states leave the
			// set unchanged. The ad state is refreshed in every case, so buying or refunding
			// "collage_001" takes effect at once.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				showToast("Item purchased successfully, wait for the authorization to finish (may take up to a minute...)");
			} else if (purchaseState == Consts.PurchaseState.CANCELED
					|| purchaseState == Consts.PurchaseState.REFUNDED) {
				mOwnedItems.remove(itemId);
				showToast("Purchase canceled or refunded: " +  CollagePurchaseActivity.itemName(itemId));
			}

			updatePurchasedOptions();
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// RESULT_OK only means the request was sent; ownership changes arrive through
			// onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// the purchase request was sent to the server
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				showToast("Purchase canceled");
			} else {
				showToast("Purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit writes the flag synchronously, so the next restoreDatabase call sees it.
				edit.commit();
			} else {
				showToast("Error restoring transactions");
			}
		}
	}

}
