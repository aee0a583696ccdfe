package com.landaren.collage_base_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Editing what is on the canvas: touch, the item menu, settings, background, shake, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LienzoCanvasTest {
	private PhotoMix pm;
	private LienzoMultitouch lienzo;
	private long downTime;

	private void start(Object... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < prefs.length; i += 2)
			e.putBoolean(RuntimeEnvironment.getApplication().getString((Integer) prefs[i]), (Boolean) prefs[i + 1]);
		e.commit();
		pm = TestSupport.start(PhotoMix.class);
		lienzo = pm.lienzo;
	}

	private Photo2 add(String name, int color) throws Exception {
		File f = TestSupport.writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 400, 300, color);
		TestSupport.addFromGallery(pm, Uri.fromFile(f));
		TestSupport.settle(lienzo);
		return lienzo.getPhotos().get(lienzo.getNumberPhotos() - 1);
	}

	/** One touch event; xy holds x, y of each finger down. */
	private void touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		lienzo.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private void drag(Point from, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, from.x, from.y);
		touch(MotionEvent.ACTION_MOVE, (from.x + toX) / 2, (from.y + toY) / 2);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	/** Double tap on the item → its menu; returns the rows' titles. */
	private List<String> itemMenu(Photo2 p) {
		Point at = new Point(p.getPosition());
		touch(MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(MotionEvent.ACTION_UP, at.x, at.y);
		touch(MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(MotionEvent.ACTION_UP, at.x, at.y);
		TestSupport.idle();
		List<String> titles = new ArrayList<String>();
		for (TextView t : menuViews(TextView.class))
			titles.add(t.getText().toString());
		return titles;
	}

	private <T> List<T> menuViews(Class<T> cls) {
		List<T> found = new ArrayList<T>();
		PhotoMixAddTest.collect(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), cls, found);
		return found;
	}

	private static float turn(float degrees) {
		return ((degrees % 360) + 540) % 360 - 180;
	}

	@Test
	public void aFingerMovesRotatesAndScalesItems() throws Exception {
		start(R.string.preference_multitouch_key, false);
		Photo2 p = add("a.jpg", Color.RED);
		Point c = new Point(p.getPosition());
		drag(c, c.x + 40, c.y + 30);
		assertEquals(new Point(c.x + 40, c.y + 30), p.getPosition());

		// the corner hot zone: drag it a quarter turn clockwise and 1.5 times as far from the centre
		float r0 = p.getRotation();
		Point pos = new Point(p.getPosition());
		Point corner = p.getLocalRotationPoint();
		drag(corner, pos.x - 1.5f * (corner.y - pos.y), pos.y + 1.5f * (corner.x - pos.x));
		assertEquals(90, turn(p.getRotation() - r0), 8);
		assertEquals(1.5f, p.getScale(), 0.03f);
		assertEquals(pos, p.getPosition());

		// multitouch on: one finger drags, two fingers scale and rotate
		PreferenceManager.getDefaultSharedPreferences(pm).edit()
				.putBoolean(pm.getString(R.string.preference_multitouch_key), true).commit();
		drag(pos, pos.x - 20, pos.y - 50);
		pos.offset(-20, -50);
		assertEquals(pos, p.getPosition());
		r0 = p.getRotation();
		touch(MotionEvent.ACTION_DOWN, pos.x - 60, pos.y);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, pos.x - 60, pos.y, pos.x + 60, pos.y);
		touch(MotionEvent.ACTION_MOVE, pos.x, pos.y - 120, pos.x, pos.y + 120);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, pos.x, pos.y - 120, pos.x, pos.y + 120);
		touch(MotionEvent.ACTION_UP, pos.x, pos.y - 120);
		assertEquals(3f, p.getScale(), 0.05f);
		assertEquals(90, turn(p.getRotation() - r0), 1);
		assertEquals(pos.x, p.getPosition().x, 2);
		assertEquals(pos.y, p.getPosition().y, 2);

		// a locked item stays put
		itemMenu(p);
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_lock_image));
		drag(pos, pos.x + 100, pos.y + 100);
		assertEquals(pos.x, p.getPosition().x, 2);
		assertEquals(pos.y, p.getPosition().y, 2);
	}

	@Test
	public void longPressBringsTheTouchedItemToTheTop() throws Exception {
		start();
		Photo2 a = add("a.jpg", Color.RED);
		Point c = new Point(a.getPosition());
		drag(c, c.x, c.y - 300);
		Photo2 b = add("b.jpg", Color.BLUE);
		touch(MotionEvent.ACTION_DOWN, c.x, c.y - 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(MotionEvent.ACTION_UP, c.x, c.y - 300);
		assertEquals(List.of(b, a), lienzo.getPhotos());

		PreferenceManager.getDefaultSharedPreferences(pm).edit()
				.putBoolean(pm.getString(R.string.preference_tap_to_top_key), false).commit();
		touch(MotionEvent.ACTION_DOWN, c.x, c.y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(MotionEvent.ACTION_UP, c.x, c.y);
		assertEquals(List.of(b, a), lienzo.getPhotos());
	}

	private Bitmap icon(String title) {
		List<LinearLayout> rows = menuViews(LinearLayout.class);
		for (LinearLayout row : rows)
			if (row.getChildCount() == 2 && title.equals(((TextView) row.getChildAt(1)).getText().toString()))
				return ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap();
		throw new AssertionError(title);
	}

	private Bitmap drawable(int id) {
		return ((BitmapDrawable) pm.getResources().getDrawable(id)).getBitmap();
	}

	@Test
	public void theItemMenuActsOnTheTouchedItem() throws Exception {
		start();
		Photo2 a = add("a.jpg", Color.RED);
		Point c = new Point(a.getPosition());
		drag(c, c.x, c.y - 300);
		Photo2 b = add("b.jpg", Color.BLUE);

		List<String> menu = itemMenu(a);
		assertTrue(menu.contains(pm.getString(R.string.alt_menu_aviary)));
		assertFalse(menu.contains(pm.getString(R.string.alt_menu_edit_text)));
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_bring_to_front));
		assertEquals(List.of(b, a), lienzo.getPhotos());
		itemMenu(a);
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_send_to_bottom));
		assertEquals(List.of(a, b), lienzo.getPhotos());

		assertTrue(itemMenu(b).contains(pm.getString(R.string.alt_menu_lock_image)));
		assertTrue(icon(pm.getString(R.string.alt_menu_lock_image)).sameAs(drawable(R.drawable.alt_menu_lock)));
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_lock_image));
		assertTrue(b.isBlocked());
		assertTrue(itemMenu(b).contains(pm.getString(R.string.alt_menu_unlock_image)));
		assertTrue(icon(pm.getString(R.string.alt_menu_unlock_image)).sameAs(drawable(R.drawable.alt_menu_unlock)));
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_unlock_image));
		assertFalse(b.isBlocked());

		itemMenu(b);
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_delete_image));
		TestSupport.settle(lienzo);
		assertEquals(List.of(a), lienzo.getPhotos());

		// a text item, as the text screen returns it
		File text = TestSupport.writeImage(new File(pm.getCacheDir(), "text.png"), 200, 80, Color.GREEN);
		pm.findViewById(R.id.btn_add).performClick();
		TestSupport.clickPopupItem(pm.getString(R.string.btn_label_text));
		shadowOf(pm).receiveResult(shadowOf(pm).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("com.landaren.texttobitmap.filename", text.getPath())
						.putExtra("com.landaren.texttobitmap.text", "Hi"));
		TestSupport.settle(lienzo);
		Photo2 t = lienzo.getPhotos().get(1);
		assertTrue(t instanceof TextImage);
		menu = itemMenu(t);
		assertTrue(menu.contains(pm.getString(R.string.alt_menu_edit_text)));
		assertFalse(menu.contains(pm.getString(R.string.alt_menu_aviary)));

		// a stamp, as the stamp chooser returns it once the stamps are there
		File stamp = TestSupport.writeImage(new File(pm.getCacheDir(), "stamp.png"), 100, 100, Color.YELLOW);
		pm.launchStampChooser();
		shadowOf(pm).receiveResult(shadowOf(pm).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("STAMP", stamp.getPath()));
		TestSupport.settle(lienzo);
		Photo2 s = lienzo.getPhotos().get(2);
		assertTrue(s instanceof Stamp);
		menu = itemMenu(s);
		assertTrue(menu.contains(pm.getString(R.string.alt_menu_aviary)));
		assertFalse(menu.contains(pm.getString(R.string.alt_menu_edit_text)));

		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_delete_all));
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TestSupport.settle(lienzo);
		assertFalse(lienzo.hasPhotos());
	}

	private void pickColor(int swatch, int... argb) {
		((View) menuPanel().findViewById(swatch)).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> bars = new ArrayList<SeekBar>();
		PhotoMixAddTest.collect(d.getWindow().getDecorView(), SeekBar.class, bars);
		int[] rgba = { argb[1], argb[2], argb[3], argb[0] };
		for (int i = 0; i < 4; i++)
			if (((View) bars.get(i).getParent()).getVisibility() == View.VISIBLE)
				bars.get(i).setProgress(rgba[i]);
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private View menuPanel() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void theSettingsPanelChangesColoursBordersHelpersAndDebugMarks() throws Exception {
		start();
		Photo2 a = add("a.jpg", Color.RED);
		Photo2 b = add("b.jpg", Color.BLUE);
		pm.findViewById(R.id.btn_config).performClick();

		pickColor(R.id.config_bg_color, 128, 0, 128, 0);
		assertEquals(0xff008000, lienzo.getBackgroundColor());
		TestSupport.assertColor(0xff008000, TestSupport.settle(lienzo).getPixel(2, 2));
		assertEquals(0xff008000, PreferenceManager.getDefaultSharedPreferences(pm).getInt(PhotoMix.BACKGROUND_COLOR_PREFKEY, 0));

		pickColor(R.id.config_border_color, 128, 255, 255, 0);
		assertEquals(0x80ffff00, lienzo.getBorderColor());
		assertEquals(0x80ffff00, PreferenceManager.getDefaultSharedPreferences(pm).getInt(PhotoMix.BORDER_COLOR_PREFKEY, 0));

		((SeekBar) menuPanel().findViewById(R.id.border_size_bar)).setProgress(25);
		assertEquals(25, a.getBorderSize());
		assertEquals(25, b.getBorderSize());
		assertEquals(String.format(pm.getString(R.string.config_border_size_label), 25),
				((TextView) menuPanel().findViewById(R.id.borderSizeLabel)).getText().toString());

		menuPanel().findViewById(R.id.cb_show_helper).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(pm).getBoolean(PhotoMix.HELPERS_PREFKEY, false));

		android.graphics.Rect r = new android.graphics.Rect(b.getCoarseRect());
		menuPanel().findViewById(R.id.btn_debug).performClick();
		TestSupport.assertColor(Color.CYAN, TestSupport.settle(lienzo).getPixel(r.left, r.centerY()));
		menuPanel().findViewById(R.id.btn_debug).performClick();
		assertNotEquals(Color.CYAN, TestSupport.settle(lienzo).getPixel(r.left, r.centerY()));

		start();
		pm.findViewById(R.id.btn_config).performClick();
		assertTrue(((CheckBox) menuPanel().findViewById(R.id.cb_show_helper)).isChecked());
		assertEquals(0xff008000, lienzo.getBackgroundColor());
	}

	/** Menu → background → the gallery returns {@code image} → the cropper's result. */
	private void pickBackground(File image) {
		shadowOf(pm).clickMenuItem(R.id.menu_background);
		TestSupport.idle();
		shadowOf(pm).receiveResult(shadowOf(pm).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image)));
		TestSupport.idle();
		ShadowActivity.IntentForResult crop = shadowOf(pm).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		shadowOf(pm).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		TestSupport.idle();
	}

	/** An image of two colours: {@code first} on the left (or top) {@code part} of it, {@code second} elsewhere. */
	private static File twoColours(String name, int w, int h, boolean across, float part, int first, int second)
			throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(second);
		new Canvas(bm).clipRect(0, 0, across ? w * part : w, across ? h : h * part);
		Canvas c = new Canvas(bm);
		c.clipRect(0, 0, across ? w * part : w, across ? h : h * part);
		c.drawColor(first);
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f;
	}

	@Test
	public void aBackgroundImageIsCroppedToTheCanvasAndDrawnUntilAColourReplacesIt() throws Exception {
		start();
		// red on the left fifth, blue elsewhere: a crop to the tall canvas keeps only blue
		pickBackground(twoColours("wide.png", 1000, 400, true, 0.2f, Color.RED, Color.BLUE));
		assertTrue(lienzo.hasBackgroundImage());
		Bitmap shown = TestSupport.settle(lienzo);
		TestSupport.assertColor(Color.BLUE, shown.getPixel(3, lienzo.getHeight() / 2));
		TestSupport.assertColor(Color.BLUE, shown.getPixel(lienzo.getWidth() / 2, lienzo.getHeight() / 2));
		Bitmap cropped = lienzo.getBackgroundImage().getBgImage();
		assertEquals((float) lienzo.getWidth() / lienzo.getHeight(), (float) cropped.getWidth() / cropped.getHeight(), 0.1f);

		pm.findViewById(R.id.btn_config).performClick();
		pickColor(R.id.config_bg_color, 255, 255, 255, 0);
		assertEquals(pm.getString(R.string.msg_bg_color), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(lienzo.hasBackgroundImage());
		TestSupport.assertColor(Color.YELLOW, TestSupport.settle(lienzo).getPixel(3, lienzo.getHeight() / 2));
	}

	@Test
	public void aShakeScattersTheItems() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start(R.string.preference_shake_to_arrange_key, true);
		Photo2 a = add("a.jpg", Color.RED);
		Photo2 b = add("b.jpg", Color.BLUE);
		Point c = new Point(a.getPosition());

		shake(sm, 30, 0, 9.8f);
		assertEquals(c, a.getPosition());
		shake(sm, 0, 0, 9.8f);
		assertNotEquals(a.getPosition(), b.getPosition());
		for (Photo2 p : lienzo.getPhotos()) {
			assertTrue(p.getPosition().toString(), p.getPosition().x >= lienzo.getWidth() * 0.2f - 1
					&& p.getPosition().x <= lienzo.getWidth() * 0.8f + 1);
			assertTrue(p.getPosition().toString(), p.getPosition().y >= lienzo.getHeight() * 0.2f - 1
					&& p.getPosition().y <= lienzo.getHeight() * 0.8f + 1);
		}
	}

	private static void shake(SensorManager sm, float... values) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), values).build());
	}

	@Test
	public void theEditorsImageReplacesTheItemInPlace() throws Exception {
		start();
		Photo2 p = add("a.jpg", Color.RED);
		Point c = new Point(p.getPosition());
		drag(c, c.x + 30, c.y + 40);
		Point pos = new Point(p.getPosition());
		float rot = p.getRotation();

		itemMenu(p);
		TestSupport.clickPopupItem(pm.getString(R.string.alt_menu_aviary));
		ShadowActivity.IntentForResult edit = shadowOf(pm).getNextStartedActivityForResult();
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
		Intent result = shadowOf(editor).getResultIntent();
		File edited = new File(result.getData().getPath());
		assertTrue(edited.isFile());
		TestSupport.writeImage(edited, 400, 300, Color.GREEN); // what the user's edit made of it
		shadowOf(pm).receiveResult(edit.intent, shadowOf(editor).getResultCode(), result);
		TestSupport.idle();

		assertEquals(edited.getPath(), p.fileName);
		assertEquals(pos, p.getPosition());
		assertEquals(rot, p.getRotation(), 0.01f);
		TestSupport.assertColor(Color.GREEN, TestSupport.settle(lienzo).getPixel(pos.x, pos.y));
	}

	@Test
	public void turningTheScreenTurnsItemsAndBackground() throws Exception {
		start();
		pickBackground(twoColours("tall.png", 480, 800, false, 0.5f, Color.RED, Color.BLUE));
		Photo2 p = add("a.jpg", Color.GREEN);
		Point c = new Point(p.getPosition());
		drag(c, c.x, c.y - 200); // into the red half
		float r0 = p.getRotation();
		Bitmap shown = TestSupport.settle(lienzo);
		TestSupport.assertColor(Color.RED, shown.getPixel(3, 3));
		TestSupport.assertColor(Color.BLUE, shown.getPixel(3, lienzo.getHeight() - 3));

		RuntimeEnvironment.setQualifiers("+land");
		pm.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestSupport.idle();
		System.out.println("canvas " + lienzo.getWidth() + "x" + lienzo.getHeight() + " item " + p.getPosition());
		assertEquals(-90, turn(p.getRotation() - r0), 0.01f);
		shown = TestSupport.settle(lienzo);
		TestSupport.assertColor(Color.RED, shown.getPixel(3, 3));
		TestSupport.assertColor(Color.BLUE, shown.getPixel(lienzo.getWidth() - 3, 3));
		TestSupport.assertColor(Color.GREEN, shown.getPixel(p.getPosition().x, p.getPosition().y));
		assertTrue(p.getPosition().x < lienzo.getWidth() / 2);

		// and back
		RuntimeEnvironment.setQualifiers("+port");
		pm.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(0, turn(p.getRotation() - r0), 0.01f);
		assertEquals(new Point(c.x, c.y - 200), p.getPosition());
		TestSupport.assertColor(Color.RED, TestSupport.settle(lienzo).getPixel(3, 3));
	}
}
