/*
 * Robolectric tests for the free edition's purchase rules. startFree writes the chosen owned
 * products into PurchaseDatabase before PhotoMixFree starts, then waits until its ad banner either
 * shows an ad or is gone. The tests then read the outcome back through the banner, the database,
 * and the screens that the add menu, the edit entry and the text editor request open. With nothing
 * owned, limited actions lead to CollagePurchaseActivity and the export is narrower; recorded
 * products lift these. Store answers are played by calling ResponseHandler directly and by making
 * the billing service unbindable.
 */
package com.landaren.collagefree;

import static com.landaren.collage_base_lib.TestSupport.addFromGallery;
import static com.landaren.collage_base_lib.TestSupport.clickPopupItem;
import static com.landaren.collage_base_lib.TestSupport.idle;
import static com.landaren.collage_base_lib.TestSupport.photo;
import static com.landaren.collage_base_lib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.landaren.collage_base_lib.LienzoCanvas;
import com.landaren.collage_base_lib.PhotoMix;
import com.landaren.collage_base_lib.TestSupport;
import com.landaren.collagefree.billing.CollagePurchaseActivity;
import com.landaren.collagefree.billing.Consts.PurchaseState;
import com.landaren.collagefree.billing.PurchaseDatabase;
import com.landaren.collagefree.billing.ResponseHandler;
import com.landaren.texttobitmap.TextToBitmapActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.billing.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class PhotoMixFreeTest {
	/**
	 * Application context used to open PurchaseDatabase outside any activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Records the owned products as the store would have, then starts the free edition. */
	private PhotoMixFree startFree(String... owned) throws Exception {
		// Each product gets a PURCHASED row with order id order-<sku>, and the database is closed
		// before the activity starts so its startup read sees them; with no arguments nothing is
		// written.
		PurchaseDatabase db = new PurchaseDatabase(app);
		for (String sku : owned)
			db.updatePurchase("order-" + sku, sku, PurchaseState.PURCHASED, 1L, null);
		db.close();
		final PhotoMixFree a = TestSupport.start(PhotoMixFree.class);
		// Waits for either of the two states a start can settle on: a loaded ad, or the banner
		// removed.
		waitFor(() -> adShown(a) || a.findViewById(R.id.adView).getVisibility() == View.GONE);
		return a;
	}

	/** Whether the banner shows a loaded ad (the ad network's grey placeholder). */
	private static boolean adShown(Activity a) {
		View ad = a.findViewById(R.id.adView);
		// A hidden or not yet laid-out banner counts as no ad, and the width check also keeps
		// createBitmap from being called with a zero width.
		if (ad.getVisibility() != View.VISIBLE || ad.getWidth() == 0)
			return false;
		Bitmap b = Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888);
		ad.draw(new Canvas(b));
		// Only pixel (1, 1) is sampled, so any banner whose corner is Color.GRAY counts as shown.
		return b.getPixel(1, 1) == Color.GRAY;
	}

	private static Set<String> ownedInDatabase(Context c) {
		Set<String> owned = new HashSet<String>();
		PurchaseDatabase db = new PurchaseDatabase(c);
		// try-with-resources closes the cursor even if reading fails; the database is closed after
		// it.
		try (Cursor cursor = db.queryAllPurchasedItems()) {
			while (cursor.moveToNext())
				owned.add(cursor.getString(0));
		}
		db.close();
		return owned;
	}

	/** Add button → row → the name of the screen that opens. */
	private static String addMenu(PhotoMix a, String row) {
		a.showAddImageMenu(a.findViewById(R.id.btn_add));
		clickPopupItem(row);
		// getNextStartedActivity removes the intent from the shadow's queue, so each call reports
		// the screen its own click opened; if the row started nothing, getComponent is called on
		// null and throws NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Add → Text: whether the text editor offers every font. */
	private static boolean allFonts(PhotoMix a) {
		addMenu(a, "Text");
		// hasExtra tests presence only, so any value of INTENT_FULL_VERSION counts as the full
		// font list.
		return shadowOf(a).getNextStartedActivityForResult().intent.hasExtra(TextToBitmapActivity.INTENT_FULL_VERSION);
	}

	/** Double tap on the topmost photo, then "Edit image" in its menu. */
	private static String editImage(PhotoMix a) {
		LienzoCanvas lienzo = (LienzoCanvas) a.findViewById(R.id.lienzo);
		// The last photo in the list is taken as the topmost, and its position is where the taps
		// land.
		Point p = lienzo.getPhotos().get(lienzo.getPhotos().size() - 1).getPosition();
		long t = SystemClock.uptimeMillis();
		// Events go out 0, 50, 150 and 200 ms after t; e / 150 * 150 is integer division, so the
		// first two share down time t and the last two share t + 150.
		for (int e : new int[] { 0, 50, 150, 200 })
			lienzo.dispatchTouchEvent(MotionEvent.obtain(t + e / 150 * 150, t + e,
					e % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, p.x, p.y, 0));
		clickPopupItem("Edit image");
		// The menu entry opens either the purchase screen or the image editor in the tests below.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static int photos(Activity a) {
		return ((LienzoCanvas) a.findViewById(R.id.lienzo)).getPhotos().size();
	}

	/**
	 * Three starts in one test: nothing owned, collage_001 owned, and the store's billing service
	 * unbindable.
	 */
	@Test
	public void freeStartLoadsAdsRestoresOnceAndReadsOwnedItems() throws Exception {
		PhotoMixFree a = startFree();
		assertTrue(adShown(a));
		assertTrue(ShadowToast.showedToast("Restoring purchases…"));
		// The second start below shares these activity preferences, and with this flag set no
		// restore toast is expected from it.
		assertTrue(a.getPreferences(Context.MODE_PRIVATE).getBoolean(PhotoMixFree.DB_INITIALIZED, false));

		// Clears recorded toasts so the check below sees only the second start's.
		ShadowToast.reset();
		PhotoMixFree again = startFree("collage_001");
		assertFalse(ShadowToast.showedToast("Restoring purchases…"));
		assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());

		// The store app is not on the device: its billing service cannot be bound.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StoreBillingService.BIND_ACTION);
		startFree();
		assertEquals("Cannot connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * With nothing owned, once three photos are on the canvas every add entry and image editing
	 * lead to the purchase screen, the export is 540 wide and fonts are limited; owning four
	 * products lifts all of these.
	 */
	@Test
	public void limitsOpenThePurchaseScreenUntilTheItemIsOwned() throws Exception {
		// A camera is declared so the Camera row is offered in the add menu.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SharedPreferences.Editor stamps = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Each stamp set's preference flag is set to true and committed before the start, so the
		// Stamp row is there to click.
		for (String set : new String[] { "newStampsFormat", "misc", "halloween", "valentine", "easter", "christmas_2012" })
			stamps.putBoolean("com.landaren.collage.stamps." + set, true);
		stamps.commit();
		PhotoMixFree a = startFree();
		for (int i = 0; i < 3; i++)
			addFromGallery(a, photo("p" + i + ".jpg"));
		assertEquals(3, photos(a));
		String purchase = "com.landaren.collagefree.billing.CollagePurchaseActivity";
		// The row name is the assertion message, so a failure names the entry.
		for (String row : new String[] { "Gallery", "Camera", "Several images", "Stamp" })
			assertEquals(row, purchase, addMenu(a, row));
		assertEquals(purchase, editImage(a));
		// 540 pixels wide here, against 1080 below once the four products are owned.
		assertEquals(540, TestSupport.exportWidth(a));
		assertFalse(allFonts(a));

		// collage_001 is left out, so the unlocks below come from these four products alone.
		PhotoMixFree paid = startFree("collage_002", "collage_003", "collage_004", "collage_005");
		for (int i = 0; i < 4; i++)
			addFromGallery(paid, photo("q" + i + ".jpg"));
		assertEquals(4, photos(paid));
		assertEquals("com.landaren.multiimagechooser.MultiImageChooserActivity", addMenu(paid, "Several images"));
		assertEquals("com.aviary.android.feather.FeatherActivity", editImage(paid));
		assertEquals(1080, TestSupport.exportWidth(paid));
		assertTrue(allFonts(paid));
	}

	/**
	 * Walks the purchase screen opened from the options menu: owned items are disabled, Buy waits
	 * for a pick, the market button opens the store page, and Buy returns the picked SKU, which
	 * the store then cancels.
	 */
	@Test
	public void purchaseScreenBuysThePickedItemAndTheStoreCancels() throws Exception {
		PhotoMixFree a = startFree("collage_003");
		Menu menu = shadowOf(a).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_iab).isVisible());
		menu.performIdentifierAction(R.id.menu_iab, 0);
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CollagePurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
		CollagePurchaseActivity screen = Robolectric.buildActivity(CollagePurchaseActivity.class, request.intent)
				.setup().get();
		// collage_003 was written as owned by startFree, so its row is disabled while the unowned
		// collage_001 stays enabled.
		assertFalse(screen.findViewById(R.id.purchase_item_003).isEnabled());
		assertTrue(screen.findViewById(R.id.purchase_item_001).isEnabled());
		View buy = screen.findViewById(R.id.buy_button);
		assertFalse(buy.isEnabled());
		screen.findViewById(R.id.purchase_item_002).performClick();
		assertTrue(buy.isEnabled());

		screen.findViewById(R.id.purchases_button_market).performClick();
		// The store page is opened through a market: URI naming the paid app's package.
		assertEquals("market://details?id=com.landaren.collage",
				shadowOf(screen).getNextStartedActivity().getDataString());

		buy.performClick();
		// Buy only finishes the screen, with RESULT_OK and the picked SKU in the result intent.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("collage_002", result.getStringExtra(CollagePurchaseActivity.PURCHASE_SKU));
		// Handing that result to the main activity brings the store's cancel back as a toast, and
		// no row for collage_002 is written.
		TestSupport.returnResult(a, request.intent, Activity.RESULT_OK, result);
		assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(ownedInDatabase(a).contains("collage_002"));
	}

	/**
	 * Feeds store notifications straight into ResponseHandler, checks that two purchases remove
	 * the ads, get recorded and unlock the fonts, then that a refund and a cancel undo all of it.
	 */
	@Test
	public void purchaseStateChangesRecordAndUnlockThenRemove() throws Exception {
		PhotoMixFree a = startFree();
		// The store reports the orders (only a test may play the store's part).
		ResponseHandler.purchaseResponse(a, PurchaseState.PURCHASED, "collage_001", "o1", 1L, null);
		ResponseHandler.purchaseResponse(a, PurchaseState.PURCHASED, "collage_004", "o2", 1L, null);
		// idle runs the work the responses posted to the main looper, so the database and banner
		// are current before the checks.
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		assertEquals(new HashSet<String>(Arrays.asList("collage_001", "collage_004")), ownedInDatabase(a));
		assertTrue(allFonts(a));

		// The order ids o1 and o2 from the purchases above are reused, now with REFUNDED and
		// CANCELED.
		ResponseHandler.purchaseResponse(a, PurchaseState.REFUNDED, "collage_001", "o1", 2L, null);
		ResponseHandler.purchaseResponse(a, PurchaseState.CANCELED, "collage_004", "o2", 2L, null);
		idle();
		// With both products gone, the banner shows an ad again and the text editor no longer gets
		// the full font list.
		assertTrue(adShown(a));
		assertTrue(ownedInDatabase(a).isEmpty());
		assertFalse(allFonts(a));
	}
}
