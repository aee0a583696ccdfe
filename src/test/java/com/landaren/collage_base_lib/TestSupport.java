package com.landaren.collage_base_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared steps of the tests: the device's side of a start, popups, dialogs and image files. */
public class TestSupport {

	/** Mounts the external storage and answers the first-run questions, then starts the activity. */
	public static <T extends Activity> T start(Class<T> cls) {
		Context c = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(PhotoMix.TUTORIAL_DONE_PREFKEY, true)
				.putBoolean("useMultitouchAsked", true).putBoolean("changelog_1.0", true).commit();
		T activity = Robolectric.buildActivity(cls).setup().get();
		idle();
		return activity;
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

	/** Opens the add menu, clicks the row titled {@code row} and hands {@code result} back to the screen it started. */
	public static void addItem(PhotoMix pm, String row, android.content.Intent result) {
		pm.showAddImageMenu(pm.findViewById(R.id.btn_add));
		idle();
		clickPopupItem(row);
		shadowOf(pm).receiveResult(shadowOf(pm).getNextStartedActivity(), Activity.RESULT_OK, result);
		idle();
	}

	/** Waits for the add animations to end and draws one frame of the canvas, as the screen would. */
	public static void showFrame(PhotoMix pm) throws InterruptedException {
		Thread.sleep(800);
		pm.lienzo.draw(new android.graphics.Canvas(Bitmap.createBitmap(pm.lienzo.getWidth(), pm.lienzo.getHeight(), Bitmap.Config.ARGB_8888)));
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

	public static File photo(String name) throws Exception {
		return writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 400, 300, Color.RED);
	}
}
