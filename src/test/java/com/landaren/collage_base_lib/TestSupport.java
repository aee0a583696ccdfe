package com.landaren.collage_base_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the device's side of a start, popups, dialogs and image files. */
public class TestSupport {
	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

	/** Mounts the external storage and answers the first-run questions, then starts the activity. */
	public static <T extends Activity> T start(Class<T> cls) {
		return startController(cls).get();
	}

	/** As {@link #start}, keeping the controller that moves the activity through its lifecycle. */
	public static <T extends Activity> ActivityController<T> startController(Class<T> cls) {
		Context c = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(PhotoMix.TUTORIAL_DONE_PREFKEY, true)
				.putBoolean("useMultitouchAsked", true).putBoolean("changelog_1.0", true).commit();
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row titled {@code title} in the popup shown last. */
	public static void clickPopupItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ArrayList<View> found = new ArrayList<View>();
		popup.getContentView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		idle();
	}

	/** Clicks a button (for instance AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
	public static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * Hands a result back in the platform's order for the manifest's target SDK (31): the screen
	 * is paused and stopped while the other one is in front, gets the result, then comes back.
	 * Background work that the result starts runs once it is back, as it mostly does on a device.
	 */
	public static void returnResult(Activity a, Intent request, int resultCode, Intent data) {
		ActivityController<?> controller = controllers.get(a);
		controller.pause().stop();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(a).receiveResult(request, resultCode, data);
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.restart().resume();
		background.runAll();
		idle();
	}

	/** Opens the add menu, clicks the row titled {@code row} and hands {@code result} back to the screen it started. */
	public static void addItem(PhotoMix pm, String row, Intent result) {
		pm.showAddImageMenu(pm.findViewById(R.id.btn_add));
		idle();
		clickPopupItem(row);
		returnResult(pm, shadowOf(pm).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	public static File writeImage(File f, int width, int height, int color) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	/** Add menu → Gallery → the gallery returns {@code uri}. */
	public static void addFromGallery(PhotoMix pm, Uri uri) {
		addItem(pm, pm.getString(R.string.btn_label_gallery), new Intent().setData(uri));
	}

	/** Lets the items' animations (real time) run out, then draws the view as the screen would. */
	public static Bitmap settle(View v) throws InterruptedException {
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The pixel shows {@code expected} (JPEG and scaling may shift each channel a little). */
	public static void assertColor(int expected, int pixel) {
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs((expected >>> shift & 0xff) - (pixel >>> shift & 0xff)) > 12)
				throw new AssertionError(String.format("expected %08x, shown %08x", expected, pixel));
	}

	/** The views of class {@code cls} in the tree of {@code v}. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> collect(View v, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(v))
			out.add((T) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(collect(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}

	public static File photo(String name) throws Exception {
		return writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 400, 300, Color.RED);
	}

	/** Runs the main looper until {@code done} holds (background work included), at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	public static void addFromGallery(PhotoMix a, File f) {
		addFromGallery(a, Uri.fromFile(f));
	}

	/** Width of the JPEG the save button exports. */
	public static int exportWidth(PhotoMix a) throws Exception {
		ShadowToast.reset();
		a.saveCanvas(a.findViewById(R.id.btn_save));
		waitFor(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
		File newest = null;
		for (File f : new File(PhotoMix.COLLAGE_DIR).listFiles())
			if (f.getName().endsWith(".jpg") && (newest == null || f.lastModified() >= newest.lastModified()))
				newest = f;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(newest.getPath(), o);
		return o.outWidth;
	}
}
