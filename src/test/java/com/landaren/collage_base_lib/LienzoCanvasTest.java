/*
 * Edits the canvas through synthetic input on a fixed 480×800 dp screen. touch builds one
 * MotionEvent per call and advances looper time by 50 ms. drag sends down, two moves and up, and
 * itemMenu double-taps a point and reads the popup's row titles. start optionally stores a boolean
 * preference, launches PhotoMix and keeps it and its canvas in fields shared by the helpers. Each
 * test begins with start before any helper is used. The tests cover dragging, corner rotation,
 * multitouch scaling, long press, locking, the item menu, the settings panel, background images,
 * shakes, shutdown of the refresher, the image editor and screen rotation.
 */
package com.landaren.collage_base_lib;

import static com.landaren.collage_base_lib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.aviary.android.feather.FeatherActivity;
import com.droid4you.util.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Editing what is on the canvas: touch, the item menu, settings, background, shake, editor, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LienzoCanvasTest {
	private PhotoMix pm;
	private LienzoMultitouch lienzo;
	/**
	 * Down time of the current gesture; every later event of the gesture must carry it.
	 */
	private long downTime;

	/** Starts with the preference {@code key} (if given) turned {@code on}. */
	private void start(int key, boolean on) {
		// A key of 0 means no preference is written.
		if (key != 0)
			setPref(RuntimeEnvironment.getApplication(), key, on);
		pm = TestSupport.start(PhotoMix.class);
		lienzo = pm.lienzo;
	}

	private static void setPref(Context c, int key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(key), on).commit();
	}

	private Photo2 add(String name, int color) throws Exception {
		// A 400×300 image of one colour, saved under DCIM and added through the gallery.
		addFromGallery(pm, Uri.fromFile(writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 400, 300, color)));
		settle(lienzo);
		// The newest item is last in getPhotos.
		return lienzo.getPhotos().get(lienzo.getNumberPhotos() - 1);
	}

	/** One touch event, 50 ms after the last; xy holds x, y of each finger down. */
	private void touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN starts a new gesture time.
		downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
		// Two values per finger; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the finger order, 0 to n−1.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// After the pointer arrays come metaState 0, buttonState 0, precision 1 on both axes,
		// deviceId 0, edgeFlags 0, source 0 and flags 0.
		lienzo.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Advancing the main looper also advances the clock, so the next event gets a later time.
		wait(50);
	}

	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void drag(Point from, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, from.x, from.y);
		// A halfway move before the final one gives the canvas an intermediate step.
		touch(MotionEvent.ACTION_MOVE, (from.x + toX) / 2, (from.y + toY) / 2);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	private List<String> itemMenu(Photo2 p) {
		return itemMenu(new Point(p.getPosition()));
	}

	/** Double tap → the menu of the item there; returns the rows' titles. */
	private List<String> itemMenu(Point at) {
		// Two down/up pairs 50 ms apart make the double tap.
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, at.x, at.y);
			touch(MotionEvent.ACTION_UP, at.x, at.y);
		}
		List<String> titles = new ArrayList<String>();
		// Titles come from the TextViews collected in the latest popup window.
		for (TextView t : collect(popup(), TextView.class))
			titles.add(t.getText().toString());
		return titles;
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static float turn(float degrees) {
		// Maps any angle to [−180, 180): e.g. 270 gives (270 + 540) % 360 − 180 = −90. The +540
		// keeps the sum positive after Java's signed %.
		return ((degrees % 360) + 540) % 360 - 180;
	}

	@Test
	public void fingersMoveRotateAndScaleItemsLongPressLiftsOneAndALockedOneStays() throws Exception {
		// Multitouch off: a one-finger drag on the corner zone turns and scales.
		start(R.string.preference_multitouch_key, false);
		Photo2 p = add("a.jpg", Color.RED);
		Point c = new Point(p.getPosition());
		drag(c, c.x + 40, c.y + 30);
		assertEquals(new Point(c.x + 40, c.y + 30), p.getPosition());

		// the corner hot zone: a quarter turn clockwise, 1.5 times as far from the centre
		float r0 = p.getRotation();
		Point pos = new Point(p.getPosition());
		Point corner = p.getLocalRotationPoint();
		// The target is the corner's offset from the centre turned a quarter clockwise and
		// stretched 1.5 times: an offset of (100,50) becomes (−75,150).
		drag(corner, pos.x - 1.5f * (corner.y - pos.y), pos.y + 1.5f * (corner.x - pos.x));
		assertEquals(90, turn(p.getRotation() - r0), 8);
		assertEquals(1.5f, p.getScale(), 0.03f);
		assertEquals(pos, p.getPosition());

		// multitouch on: one finger drags, two fingers scale and rotate
		setPref(pm, R.string.preference_multitouch_key, true);
		drag(pos, pos.x - 20, pos.y - 50);
		pos.offset(-20, -50);
		assertEquals(pos, p.getPosition());
		r0 = p.getRotation();
		// Marks pointer index 1 for the second finger's down and up actions.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, pos.x - 60, pos.y);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, pos.x - 60, pos.y, pos.x + 60, pos.y);
		// The fingers go from 120 px apart horizontally to 240 px apart vertically: the scale
		// doubles from 1.5 to 3 and the item turns 90°, with its centre fixed.
		touch(MotionEvent.ACTION_MOVE, pos.x, pos.y - 120, pos.x, pos.y + 120);
		touch(MotionEvent.ACTION_POINTER_UP | second, pos.x, pos.y - 120, pos.x, pos.y + 120);
		touch(MotionEvent.ACTION_UP, pos.x, pos.y - 120);
		assertEquals(3f, p.getScale(), 0.05f);
		assertEquals(90, turn(p.getRotation() - r0), 1);
		assertEquals(pos.x, p.getPosition().x, 2);
		assertEquals(pos.y, p.getPosition().y, 2);

		// long press lifts the touched item over the one added later
		Photo2 b = add("b.jpg", Color.BLUE);
		// p, now three times larger, covers this point below its first position, while b does not.
		Point below = new Point(c.x, c.y + 300);
		touch(MotionEvent.ACTION_DOWN, below.x, below.y);
		// Holding for 1000 ms between down and up makes a long press.
		wait(1000);
		touch(MotionEvent.ACTION_UP, below.x, below.y);
		// The long-pressed p moves above b, to the end of the list.
		assertEquals(List.of(b, p), lienzo.getPhotos());

		itemMenu(below);
		clickPopupItem(pm.getString(R.string.alt_menu_lock_image));
		// A locked item ignores the drag and stays within 2 px of where it was.
		drag(below, below.x + 100, below.y + 100);
		assertEquals(pos.x, p.getPosition().x, 2);
		assertEquals(pos.y, p.getPosition().y, 2);
	}

	/** The row's icon is the drawable {@code id}. */
	private boolean rowIcon(int title, int id) {
		for (LinearLayout row : collect(popup(), LinearLayout.class))
			if (row.getChildCount() == 2 && pm.getString(title).equals(((TextView) row.getChildAt(1)).getText().toString()))
				return ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap()
						.sameAs(((BitmapDrawable) pm.getResources().getDrawable(id)).getBitmap());
		return false;
	}

	private Photo2 addReturned(Intent result) throws Exception {
		// Answers the last activity started for a result with OK and the given intent.
		TestSupport.returnResult(pm, shadowOf(pm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		settle(lienzo);
		return lienzo.getPhotos().get(lienzo.getNumberPhotos() - 1);
	}

	@Test
	public void theItemMenuActsOnTheTouchedItem() throws Exception {
		start(0, false);
		Photo2 a = add("a.jpg", Color.RED);
		Point c = new Point(a.getPosition());
		// Moves a 300 px up so the next item does not cover it.
		drag(c, c.x, c.y - 300);
		Photo2 b = add("b.jpg", Color.BLUE);
		String editImage = pm.getString(R.string.alt_menu_aviary), editText = pm.getString(R.string.alt_menu_edit_text);

		List<String> menu = itemMenu(a);
		// A photo's menu offers image editing but not text editing.
		assertTrue(menu.contains(editImage) && !menu.contains(editText));
		clickPopupItem(pm.getString(R.string.alt_menu_bring_to_front));
		assertEquals(List.of(b, a), lienzo.getPhotos());
		itemMenu(a);
		clickPopupItem(pm.getString(R.string.alt_menu_send_to_bottom));
		assertEquals(List.of(a, b), lienzo.getPhotos());

		itemMenu(b);
		assertTrue(rowIcon(R.string.alt_menu_lock_image, R.drawable.alt_menu_lock));
		clickPopupItem(pm.getString(R.string.alt_menu_lock_image));
		assertTrue(b.isBlocked());
		itemMenu(b);
		assertTrue(rowIcon(R.string.alt_menu_unlock_image, R.drawable.alt_menu_unlock));
		clickPopupItem(pm.getString(R.string.alt_menu_unlock_image));
		assertFalse(b.isBlocked());

		itemMenu(b);
		clickPopupItem(pm.getString(R.string.alt_menu_delete_image));
		settle(lienzo);
		assertEquals(List.of(a), lienzo.getPhotos());

		// a text item as the text screen returns it; a stamp as the stamp chooser returns it
		pm.findViewById(R.id.btn_add).performClick();
		clickPopupItem(pm.getString(R.string.btn_label_text));
		File text = writeImage(new File(pm.getCacheDir(), "text.png"), 200, 80, Color.GREEN);
		Photo2 t = addReturned(new Intent().putExtra("com.landaren.texttobitmap.filename", text.getPath())
				.putExtra("com.landaren.texttobitmap.text", "Hi"));
		menu = itemMenu(t);
		assertTrue(t instanceof TextImage && menu.contains(editText) && !menu.contains(editImage));
		pm.launchStampChooser();
		Photo2 s = addReturned(new Intent().putExtra("STAMP",
				writeImage(new File(pm.getCacheDir(), "stamp.png"), 100, 100, Color.YELLOW).getPath()));
		menu = itemMenu(s);
		assertTrue(s instanceof Stamp && !menu.contains(editImage) && !menu.contains(editText));

		// Delete all is picked from the stamp's still open menu and confirmed; the wait lets the
		// removal finish.
		clickPopupItem(pm.getString(R.string.alt_menu_delete_all));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		wait(600);
		settle(lienzo);
		assertFalse(lienzo.hasPhotos());
	}

	/** Clicks the swatch of the settings panel and picks the colour with the picker's sliders. */
	private void pickColor(int swatch, int a, int r, int g, int b) {
		popup().findViewById(swatch).performClick();
		// The sliders are in red, green, blue, alpha order; hidden ones keep their values.
		List<SeekBar> bars = collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
		int[] rgba = { r, g, b, a };
		for (int i = 0; i < 4; i++)
			if (((View) bars.get(i).getParent()).getVisibility() == View.VISIBLE)
				bars.get(i).setProgress(rgba[i]);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theSettingsPanelChangesColoursBordersHelpersAndDebugMarks() throws Exception {
		start(0, false);
		Photo2 a = add("a.jpg", Color.RED);
		Photo2 b = add("b.jpg", Color.BLUE);
		pm.findViewById(R.id.btn_config).performClick();

		pickColor(R.id.config_bg_color, 128, 0, 128, 0); // the alpha slider is hidden: opaque
		// Alpha 128 was ignored for the background, giving opaque 0xff008000.
		assertColor(0xff008000, settle(lienzo).getPixel(2, 2));
		pickColor(R.id.config_border_color, 128, 255, 255, 0);
		// The border keeps the picked alpha, and the same value is stored in preferences.
		assertEquals(0x80ffff00, lienzo.getBorderColor());
		assertEquals(0x80ffff00, PreferenceManager.getDefaultSharedPreferences(pm).getInt(PhotoMix.BORDER_COLOR_PREFKEY, 0));

		((SeekBar) popup().findViewById(R.id.border_size_bar)).setProgress(25);
		assertEquals(25, a.getBorderSize());
		assertEquals(25, b.getBorderSize());
		// the half-transparent border lets what lies under it show, just outside b's left edge
		float d = (b.width / 2f + 25 / 4f) * b.getScale();
		double t = Math.toRadians(b.getRotation());
		// Half-transparent yellow over anything lowers green below the 255 of opaque yellow; the
		// point is taken along b's rotation angle.
		assertTrue(Color.green(settle(lienzo).getPixel((int) (b.getPosition().x - d * Math.cos(t)),
				(int) (b.getPosition().y - d * Math.sin(t)))) < 240);
		assertEquals(String.format(pm.getString(R.string.config_border_size_label), 25),
				((TextView) popup().findViewById(R.id.borderSizeLabel)).getText().toString());

		Rect r = new Rect(b.getCoarseRect());
		popup().findViewById(R.id.btn_debug).performClick();
		// The debug switch draws cyan marks at the item's coarse rectangle, and a second click
		// removes them.
		assertColor(Color.CYAN, settle(lienzo).getPixel(r.left, r.centerY()));
		popup().findViewById(R.id.btn_debug).performClick();
		assertNotEquals(Color.CYAN, settle(lienzo).getPixel(r.left, r.centerY()));

		popup().findViewById(R.id.cb_show_helper).performClick();
		// A fresh start keeps the helper checkbox and the background colour.
		start(0, false);
		pm.findViewById(R.id.btn_config).performClick();
		assertTrue(((CheckBox) popup().findViewById(R.id.cb_show_helper)).isChecked());
		assertEquals(0xff008000, lienzo.getBackgroundColor());
	}

	/** Menu → background → the gallery returns {@code image} → the cropper's result. */
	private void pickBackground(File image) {
		shadowOf(pm).clickMenuItem(R.id.menu_background);
		// The gallery result is passed on to the cropper, whose activity is built and its result
		// returned to the main screen.
		TestSupport.returnResult(pm, shadowOf(pm).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image)));
		ShadowActivity.IntentForResult crop = shadowOf(pm).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		TestSupport.returnResult(pm, crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/** A blue image with its left (or top) {@code part} red. */
	private static File redAndBlue(String name, int w, int h, boolean across, float part) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// With across the red part is the left w × part columns; otherwise it is the top h × part
		// rows.
		new Canvas(bm).drawRect(0, 0, across ? w * part : w, across ? h : h * part, red);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f;
	}

	@Test
	public void aBackgroundImageIsCroppedToTheCanvasAndDrawnUntilAColourReplacesIt() throws Exception {
		start(0, false);
		// red on the left fifth: a crop to the tall canvas keeps only blue
		pickBackground(redAndBlue("wide.png", 1000, 400, true, 0.2f));
		Bitmap shown = settle(lienzo);
		assertColor(Color.BLUE, shown.getPixel(3, lienzo.getHeight() / 2));
		Bitmap bg = lienzo.getBackgroundImage().getBgImage();
		// The background bitmap's aspect ratio matches the canvas within 0.1.
		assertEquals((float) lienzo.getWidth() / lienzo.getHeight(), (float) bg.getWidth() / bg.getHeight(), 0.1f);

		pm.findViewById(R.id.btn_config).performClick();
		pickColor(R.id.config_bg_color, 255, 255, 255, 0);
		// Picking a colour while a background image is shown asks first; yes removes the image and
		// applies the colour.
		assertEquals(pm.getString(R.string.msg_bg_color), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(lienzo.hasBackgroundImage());
		assertColor(Color.YELLOW, settle(lienzo).getPixel(3, lienzo.getHeight() / 2));
	}

	private static void accelerate(SensorManager sm, float... values) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), values).build());
	}

	@Test
	public void aShakeScattersTheItems() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer must exist before the app starts for shake handling to be set up.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start(R.string.preference_shake_to_arrange_key, true);
		Photo2 a = add("a.jpg", Color.RED);
		Photo2 b = add("b.jpg", Color.BLUE);
		Point c = new Point(a.getPosition());

		// A jolt alone moves nothing; the scatter follows the resting reading after it.
		accelerate(sm, 30, 0, 9.8f);
		assertEquals(c, a.getPosition());
		accelerate(sm, 0, 0, 9.8f);
		assertNotEquals(a.getPosition(), b.getPosition());
		// The central three fifths of the canvas with 1 px slack, e.g. 95 to 385 for a 480 px wide
		// canvas.
		Rect inner = new Rect(lienzo.getWidth() / 5 - 1, lienzo.getHeight() / 5 - 1, lienzo.getWidth() * 4 / 5 + 1,
				lienzo.getHeight() * 4 / 5 + 1);
		for (Photo2 p : lienzo.getPhotos())
			assertTrue(p.getPosition().toString(), inner.contains(p.getPosition().x, p.getPosition().y));
	}

	@Test
	public void closingTheScreenStopsTheCanvasRefresher() {
		// Runs the main screen through its whole lifecycle up to destroy.
		startController(PhotoMix.class).pause().stop().destroy();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofSeconds(1));
		// Once a second has run, no task is left on the main looper, so nothing keeps redrawing
		// the canvas.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void theEditorsImageReplacesTheItemInPlace() throws Exception {
		start(0, false);
		Photo2 p = add("a.jpg", Color.RED);
		Point c = new Point(p.getPosition());
		drag(c, c.x + 30, c.y + 40);
		Point pos = new Point(p.getPosition());
		float rot = p.getRotation();

		itemMenu(p);
		clickPopupItem(pm.getString(R.string.alt_menu_aviary));
		ShadowActivity.IntentForResult edit = shadowOf(pm).getNextStartedActivityForResult();
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
		Intent result = shadowOf(editor).getResultIntent();
		// The editor's result names the output file, and 400×300 green is written there before the
		// result is returned.
		File edited = new File(result.getData().getPath());
		writeImage(edited, 400, 300, Color.GREEN); // what the user's edit made of it
		TestSupport.returnResult(pm, edit.intent, shadowOf(editor).getResultCode(), result);

		// The item now uses the edited file but keeps its position and rotation.
		assertEquals(edited.getPath(), p.fileName);
		assertEquals(pos, p.getPosition());
		assertEquals(rot, p.getRotation(), 0.01f);
		assertColor(Color.GREEN, settle(lienzo).getPixel(pos.x, pos.y));
	}

	private void turnScreen(String qualifier) {
		// The activity is not recreated; the new configuration is passed to onConfigurationChanged
		// by hand.
		RuntimeEnvironment.setQualifiers(qualifier);
		pm.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle();
	}

	@Test
	public void turningTheScreenTurnsItemsAndBackground() throws Exception {
		start(0, false);
		// A 480×800 image with its top half red.
		pickBackground(redAndBlue("tall.png", 480, 800, false, 0.5f));
		Photo2 p = add("a.jpg", Color.GREEN);
		Point c = new Point(p.getPosition());
		drag(c, c.x, c.y - 200); // into the red half
		Point pos = new Point(p.getPosition());
		float r0 = p.getRotation();
		Bitmap shown = settle(lienzo);
		assertColor(Color.RED, shown.getPixel(3, 3));
		assertColor(Color.BLUE, shown.getPixel(3, lienzo.getHeight() - 3));

		// Landscape: the item turns −90° and the red half of the background ends up on the left.
		turnScreen("+land"); // the top turns to the left
		assertEquals(-90, turn(p.getRotation() - r0), 0.01f);
		shown = settle(lienzo);
		assertColor(Color.RED, shown.getPixel(3, 3));
		assertColor(Color.BLUE, shown.getPixel(lienzo.getWidth() - 3, 3));
		assertColor(Color.GREEN, shown.getPixel(p.getPosition().x, p.getPosition().y));
		// The item moves with the red half, into the left half of the canvas.
		assertTrue(p.getPosition().x < lienzo.getWidth() / 2);

		turnScreen("+port");
		assertEquals(0, turn(p.getRotation() - r0), 0.01f);
		// Back in portrait the item returns to its former position and rotation.
		assertEquals(pos, p.getPosition());
		assertColor(Color.RED, settle(lienzo).getPixel(3, 3));
	}
}
