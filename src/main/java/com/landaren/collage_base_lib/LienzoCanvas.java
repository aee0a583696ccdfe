/*
 * A custom Android view that keeps an ordered list of collage items (photos, stamps and text) and
 * draws them back to front, each with its own transform, border, lock icon and optional debug
 * marks. It also lets the user drag, reorder, lock, shake and delete those items. When multitouch
 * is off, onTouch picks the topmost item under the finger and drags it; every event is then passed
 * to a GestureDetector that handles long-press and double-tap. The photos list is shared state,
 * guarded by synchronizing on the list itself; currentPhoto is the item under an active touch, and
 * lastCurrentPhoto is the item that menu actions apply to. A handler runnable polls every 20 ms
 * for animating items, and restoreFromJSON rebuilds the whole canvas from a saved document.
 */
package com.landaren.collage_base_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own gesture and double-tap listener, so the detector built in the constructor
 * calls back into this same object.
 */
public class LienzoCanvas extends View implements View.OnTouchListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected static final String TAG = "Collage";
	/**
	 * Item kinds accepted by addPhoto; any other value falls through to the TYPE_PHOTO branch.
	 */
	public final static int TYPE_STAMP = 0;
	public final static int TYPE_TEXT = 1;
	public final static int TYPE_PHOTO = 2;
	/**
	 * Set on ACTION_DOWN to the item under the finger and cleared on up or cancel, so it is
	 * non-null only in the middle of a single-touch gesture.
	 */
	protected Photo2 currentPhoto = null;
	/**
	 * Outlives the gesture; currentToTop, currentToBottom, lock toggling, deletion and
	 * resetCurrent all act on this reference rather than currentPhoto.
	 */
	protected Photo2 lastCurrentPhoto = null;
	protected boolean tapToTop;
	private boolean doShowLock;
	private boolean DEBUG = false;
	private Context mContext = null;

	/**
	 * Half the view size, set in onSizeChanged. New items are pasted here, and getLienzoSize
	 * doubles these values, so an odd width loses a pixel: 481 gives centerX 240 and a size of
	 * 480.
	 */
	private int centerX = 100;
	private int centerY = 100;

	/**
	 * Drawing order: index 0 is drawn first and sits at the bottom, and the last element is on
	 * top. Multi-step access locks on this list.
	 */
	private ArrayList<Photo2> photos = new ArrayList<Photo2>();
	/**
	 * Scratch list that onDraw fills with items whose alpha has reached zero; they are removed
	 * from photos only after the draw loop ends.
	 */
	private ArrayList<Photo2> deletablePhotos = new ArrayList<Photo2>();

	/**
	 * Used only while no background image is set.
	 */
	private int backgroundColor = 0xff3fb3d9;
	private int borderColor = 0xffffffff;

	private GestureDetector gestureDetector = null;
	/**
	 * When true, onTouch skips its own single-finger dragging and only the gesture detector sees
	 * events.
	 */
	private boolean multitouchEnabled;

	public LienzoCanvas(Context context) {
		this(context, null);
	}

	public LienzoCanvas(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Edit mode skips building the gesture detector. setupRefresher relies on lienzoHandler, which
	 * field initialization has already created before this body runs.
	 */
	public LienzoCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		if (!isInEditMode()) {
			gestureDetector = new GestureDetector(this.getContext(), this);
			gestureDetector.setOnDoubleTapListener(this);
		}
		setupRefresher();
		loadPreferences();
	}

	/**
	 * Each flag is read once here; later changes arrive through onSharedPreferenceChanged.
	 */
	private void loadPreferences() {
		updateMultitouchFromPreference();
		updateTapToTopPreference();
		updateShowLockPreference();
	}

	/**
	 * The runnable reposts itself every 20 ms until the canvas is detached, and the first call
	 * here starts it at once. It only invalidates while some photo reports needAutoUpdate, so idle
	 * frames cost only the check.
	 */
	private void setupRefresher() {
		updateRunnable = new Runnable() {
			@Override
			public void run() {
				if (needAutoUpdate())
					postInvalidate();
				lienzoHandler.postDelayed(this, 20);
			}

		};
		updateRunnable.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The canvas leaves its window only when the screen is destroyed, so the refresher stops
		// for good.
		lienzoHandler.removeCallbacks(updateRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * Check if there are photos that require an update. Mostly due to melting
	 * animations
	 * 
	 * @return Whether it needs to update itself
	 */
	public boolean needAutoUpdate() {
		// Items may be added from the collage loader task in restoreFromJSON, so iteration holds
		// the list lock.
		synchronized (photos) {
			for (Photo2 p : photos) {
				if (p.needAutoUpdate())
					return true;
			}
			return false;
		}
	}

	private boolean drawHelpers = false;
	private Bitmap lockBitmap = null;
	/**
	 * Bound to the thread that creates the view; it runs the refresher and the delayed removals
	 * scheduled by clear.
	 */
	private Handler lienzoHandler = new Handler();
	private Runnable updateRunnable;
	/**
	 * When non-null, this image is stretched over the whole view in place of backgroundColor.
	 */
	private CollageBackgroundImage bgImage = null;

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		this.centerX = w / 2;
		this.centerY = h / 2;

		// dstRect always covers the full view, so the background bitmap is scaled to fill it,
		// whatever its aspect ratio.
		dstRect.set(0, 0, w, h);
	}

	// NOTE: objects re-used within onDraw
	private Paint onDrawPaint = new Paint();
	private Rect dstRect = new Rect();
	private Bitmap onDrawBitmap = null;

	@Override
	public void onDraw(Canvas canvas) {
		// Frames are also skipped while rotate is rewriting item positions.
		if (isInEditMode()||isRotatingPhotos) {
			return; // do not draw code in the editor mode
		}

		/* Setup the paint brush */
		onDrawPaint.setAntiAlias(true);
		onDrawPaint.setDither(true);
		onDrawPaint.setFilterBitmap(true);
		onDrawPaint.setAlpha(255);
		onDrawPaint.setStyle(Paint.Style.FILL);

		if (hasBackgroundImage() && bgImage.getBgImage() != null) {
			/* Draw the image at the desired rectangle. */
			canvas.drawBitmap(bgImage.getBgImage(), null, dstRect, onDrawPaint);
		} else {
			canvas.drawColor(backgroundColor);
		}
		synchronized (photos) {
			deletablePhotos.clear();
			/* Draw each photo */
			for (Photo2 p : photos) {
				// updateAnimation advances fades; an item whose alpha reaches zero or below is
				// still drawn this frame and queued for removal.
				p.updateAnimation();
				if (p.getAlpha() <= 0) {
					deletablePhotos.add(p);
				}
				onDrawBitmap = p.getThumb();
				// The canvas rotates around the item's screen position, then translates to its
				// paste point and scales. Border, bitmap, lock and helper are therefore drawn in
				// item-local coordinates, with (0,0) at the thumbnail's top-left, until restore.
				canvas.save();
				canvas.rotate(p.getRotation(), p.getPosition().x, p.getPosition().y);
				canvas.translate(p.getPastePoint().x, p.getPastePoint().y);
				canvas.scale(p.getScale(), p.getScale());
				if (p.getBorderSize() > 0) {
					drawBorder(canvas, p);
				}

				// Set after drawBorder, which uses its own Paint.
				onDrawPaint.setAlpha(p.getAlpha());
				canvas.drawBitmap(onDrawBitmap, 0, 0, onDrawPaint);
				if (p.isBlocked() && doShowLock)
					drawLock(canvas, p , onDrawPaint);

				drawHelperCircle(canvas, p);
				canvas.restore();
				// Debug marks are drawn after restore, so they use screen coordinates.
				if (DEBUG)
					drawDebugMarks(canvas, p, onDrawPaint);

			}
			/* Remove the frames that have done their thing */
			photos.removeAll(deletablePhotos);
			if (deletablePhotos.size() > 0) {
				synchronized (deletablePhotos) {
					deletablePhotos.clear();
				}
				// Requests another frame so the layout without the removed items gets drawn.
				refresh();
			}
		}
	}

	/**
	 * Draws a radius-50 circle centred 50 px in from the item's top and right edges: a white fill
	 * at alpha 226, then a black outline of width 4. It appears only with helpers on and
	 * multitouch off.
	 */
	private void drawHelperCircle(Canvas canvas, Photo2 p) {
		if (drawHelpers && !isMultitouchEnabled()) {
			onDrawPaint.setStyle(Paint.Style.FILL);
			onDrawPaint.setColor(Color.rgb(255, 255, 255));
			onDrawPaint.setAlpha(226);
			canvas.drawCircle(p.width - 50, 50, 50, onDrawPaint);
			onDrawPaint.setStyle(Paint.Style.STROKE);
			onDrawPaint.setColor(Color.rgb(0, 0, 0));
			onDrawPaint.setAlpha(255);
			onDrawPaint.setStrokeWidth(4);
			canvas.drawCircle(p.width - 50, 50, 50, onDrawPaint);
		}
	}
	

	/**
	 * The lock bitmap is decoded lazily once. If decoding throws, the lock is skipped for this
	 * frame and decoding is tried again on the next. It is centred on the item: a 400x300 item
	 * with a 64x64 lock puts it at (168, 118).
	 */
	private void drawLock(Canvas canvas, Photo2 p, Paint in_onDrawPaint) {
		if (lockBitmap == null) {
			try {
				loadLockBitmap();
			} catch (Exception e) {
				return;
			}
		}
		int x = p.width / 2 - lockBitmap.getWidth() / 2;
		int y = p.height / 2 - lockBitmap.getHeight() / 2;
		canvas.drawBitmap(lockBitmap, x, y, in_onDrawPaint);
	}

	private void loadLockBitmap() throws Exception {
		lockBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.lock_image);

	}

	/**
	 * The path runs half a border outside the image, and the stroke is centred on the path, so a
	 * border of width b lies wholly outside. With b = 10, the left edge path sits at -5 and the
	 * stroke covers -10 to 0.
	 */
	private void drawBorder(Canvas canvas, Photo2 p) {
		Paint paint = new Paint();
		Path border = new Path();

		paint.setStrokeWidth(p.getBorderSize());
		/* Each side measures w x h */
		int fixedLeft = 0 - p.getBorderSize() / 2;
		int fixedTop = 0 - p.getBorderSize() / 2;
		int fixedRight = p.width + p.getBorderSize() / 2;
		int fixedBottom = p.height + p.getBorderSize() / 2;

		border.moveTo(fixedLeft, fixedTop);
		border.lineTo(fixedRight, fixedTop);
		border.lineTo(fixedRight, fixedBottom);
		border.lineTo(fixedLeft, fixedBottom);
		border.close();

		paint.setColor(this.borderColor);
		// The border fades with the item: a border alpha of 255 and an item alpha of 128 give
		// 255*128/255 = 128.
		paint.setAlpha(Color.alpha(this.borderColor) * p.getAlpha() / 255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(p.getBorderSize());
		canvas.drawPath(border, paint);
	}

	/**
	 * Marks, in screen coordinates: the coarse rect in cyan, the paste point in blue, the screen
	 * position in green and the rotation zone as a magenta circle.
	 */
	private void drawDebugMarks(Canvas canvas, Photo2 p, Paint paint) {
		paint.setAlpha(255);
		paint.setColor(Color.CYAN);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawRect(p.getCoarseRect(), paint);
		paint.setColor(Color.BLUE);
		/* Draw the paste point */
		canvas.drawCircle(p.getPastePoint().x, p.getPastePoint().y, 10, paint);
		paint.setColor(Color.GREEN);
		/* Draw the screen position */
		canvas.drawCircle(p.getPosition().x, p.getPosition().y, 10, paint);

		Rect rotationZone = p.getRotationZone();
		paint.setColor(Color.rgb(255, 0, 255));
		paint.setAlpha(226);
		canvas.drawCircle(rotationZone.centerX(), rotationZone.centerY(),
				rotationZone.width() / 2, paint);
	}

	private boolean isRotatingPhotos;

	/**
	 * Returns true for every event so the rest of the gesture keeps arriving, and asks for a
	 * redraw after each one.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		if (!isMultitouchEnabled()) {
			/* And the manipulation of this photo may begin */
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With no items, the action-mode dismissal below is skipped as well.
				if (photos.size() == 0) {
					break;
				}

				currentPhoto = null;

				/* Find out if touched point lies on a photo */
				lastCurrentPhoto = null;
				synchronized (photos) {
					// The loop keeps the last match, which is the one drawn on top: with [A, B]
					// both under the finger, B is chosen.
					for (Photo2 p : photos) {
						if (p.containsPoint((int) event.getX(),
								(int) event.getY())) {
							currentPhoto = p;
							lastCurrentPhoto = currentPhoto;
						}
					}
				}

				if (currentPhoto != null) {
					// The hit item receives the down point before any ACTION_MOVE reaches
					// moveCursor.
					currentPhoto.setCursor((int) event.getX(), (int) event.getY());
					currentPhoto.updateMode();

				}
				/*
				 * If we are here, just hide the ActionBar. If a new context is
				 * generated, the new one will present itself.
				 */
				((PhotoMix) mContext).dismissActionMode();
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentPhoto != null) {
					// Blocked items ignore moves but still become lastCurrentPhoto, so menu
					// actions can still reach them, for example to unlock them.
					if (!currentPhoto.isBlocked()) {
						currentPhoto.moveCursor(event.getX(), event.getY());
						refresh();
					}
					/* The current image now becomes the last active one. */
					lastCurrentPhoto = currentPhoto;
				}
				break;
			// Lifting any extra finger ends the drag, the same as the last finger going up.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				/* The current image now becomes the last active one. */
				lastCurrentPhoto = currentPhoto;
				currentPhoto = null;
				break;
			default:
				break;
			}
		}
		/* Also allow the gesture detector to do its thing */
		gestureDetector.onTouchEvent(event);
		postInvalidate();
		return true;
	}

	/**
	 * Builds the item centred on the view and appends it on top. It then clears both current
	 * references so that no earlier selection carries over. Exceptions thrown by the item
	 * constructors propagate before the list is touched, and only user-added items trigger an
	 * immediate refresh.
	 */
	public Photo2 addPhoto(String fileName, int type,
			boolean addedByTheUser) throws InvalidImageException,
			OutOfMemoryError, FileNotFoundException {
		/* Add the photo right in the center */
		int pasteX = this.centerX;
		int pasteY = this.centerY;

		Photo2 newborn = null;
		switch (type) {
		case TYPE_STAMP:
			newborn = new Stamp(this.getContext(), fileName, this.centerX,
					this.centerY, true);
			break;
		case TYPE_TEXT:
			newborn = new TextImage(this.getContext(), fileName, this.centerX,
					this.centerY, true);
			break;
		case TYPE_PHOTO:
		default:
			newborn = new Photo2(this.getContext(), fileName, pasteX, pasteY,
					true);
			break;
		}
		synchronized (photos) {
			photos.add(newborn);

		}
		newborn.startAnimation(true, false);
		lastCurrentPhoto = null;
		currentPhoto = null;
		if (addedByTheUser) {
			refresh();
		}
		return newborn;
	}

	/**
	 * Removes an image from the collage.
	 * 
	 * @param p
	 *            The photo to delete
	 */
	public void removeImage(Photo2 p) {
		synchronized (photos) {
			if (p != null) {
				// Only calls remove on the item; photos itself is not changed here.
				p.remove();
			}
		}
		return;
	}

	/**
	 * Delete the current image. Do nothing if there is no current image.
	 */
	public void deleteCurrentImage() {
		synchronized (photos) {
			// Targets lastCurrentPhoto because currentPhoto is already null once the finger lifts;
			// removeImage ignores null.
			removeImage(lastCurrentPhoto);
		}
		lastCurrentPhoto = null;
		currentPhoto = null;
		refresh();
	}

	public void currentToTop() {
		if (lastCurrentPhoto != null) {
			synchronized (photos) {
				photos.remove(lastCurrentPhoto);
				// Appending makes the item the last one drawn, so it ends up on top.
				photos.add(photos.size(), lastCurrentPhoto);
			}
			/* then refresh the screen */
			refresh();
		}
	}

	public void currentToBottom() {
		if (lastCurrentPhoto != null) {
			synchronized (photos) {
				photos.remove(lastCurrentPhoto);
				// Index 0 is drawn first, so the item ends up beneath all the others.
				photos.add(0, lastCurrentPhoto);
			}
			/* then refresh the screen */
			refresh();
		}
	}

	public void setBackgroundColor(int color, boolean doRefresh) {
		this.backgroundColor = color;
		// Persisted on every call, including during restoreFromJSON.
		savePreference("backgroundColor", color);
		if (doRefresh)
			refresh();
	}
	
	public int getBackgroundColor(){
		return this.backgroundColor;
	}

	/**
	 * Redirected so the color is painted in onDraw; View's own background setter is never reached
	 * from here.
	 */
	@Override
	public void setBackgroundColor(int color) {
		setBackgroundColor(color, true);
	}

	public void setBorderColor(int color, boolean doRefresh) {
		this.borderColor = color;
		savePreference("imageBorderColor", color);
		if (doRefresh)
			refresh();
	}
	
	public int getBorderColor(){
		return this.borderColor;
	}

	public void setBorderColor(int color) {
		setBorderColor(color, true);
	}

	/**
	 * Applies the size to every item without saving it; updateBorder both saves and applies.
	 */
	public void updateBorderSizes(int size) {
		synchronized (photos) {
			for (Photo2 p : photos) {
				p.setBorderSize(size);
			}
		}
		refresh();
	}

	public final void refresh() {
		// invalidate must run on the UI thread; paths that may run elsewhere use postInvalidate.
		this.invalidate();
	}

	/**
	 * Items are still in photos when this returns. Each remove call runs later on the handler,
	 * after a staggered delay from MathUtils.getRand(500).
	 */
	public void clear(Boolean doRefresh) {
		this.currentPhoto = null;
		this.lastCurrentPhoto = null;

		synchronized (photos) {
			for (final Photo2 p : photos) {
				lienzoHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						p.remove();
					}
				}, MathUtils.getRand(500));

			}
		}
		if (doRefresh) {
			refresh();
		}
	}

	public void toggleDebug() {
		DEBUG = !DEBUG;
		refresh();
	}

	private void saveBorderSizePreference(int in_border) {
		savePreference("imageBorderSize", in_border);
	}

	/**
	 * commit writes synchronously on the calling thread.
	 */
	private void savePreference(String preferenceName, int value) {
		PreferenceManager
				.getDefaultSharedPreferences(getContext())
				.edit()
				.putInt(preferenceName, value)
				.commit();
	}

	// PUBLIC ACCESSORS_BEGIN

	public void updateBorder(int in_border) {
		saveBorderSizePreference(in_border);
		updateBorderSizes(in_border);

	}

	/**
	 * Returns the live list; callers iterating it should hold its lock, as the counting methods
	 * do.
	 */
	public ArrayList<Photo2> getPhotos() {
		return this.photos;
	}

	/**
	 * Get the number of photos in the Collage
	 * 
	 * @return The number of photos
	 */
	public int getNumberPhotos() {
		return this.photos.size();
	}

	public Point getLienzoSize() {
		return new Point(this.centerX * 2, this.centerY * 2);
	}

	// PUBLIC ACCESSORS_END

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		// currentPhoto is still set here because the finger has not lifted yet.
		if (currentPhoto != null && tapToTop && !currentPhoto.isBlocked()) {
			currentToTop();
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		return;

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		// onTouch runs its switch before feeding the detector, so on the second tap's down
		// currentPhoto already holds the item under it.
		showAltMenu();
		return true;

	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		// When multitouch is off, ACTION_UP has already cleared currentPhoto before a tap is
		// confirmed.
		if (currentPhoto == null) {
			((PhotoMix) mContext).dismissActionMode();
		}
		return false;
	}

	public void showAltMenu() {
		if (currentPhoto != null)
			((PhotoMix) this.getContext()).launchAltMenu3();
	}

	public void setHelpersEnabled(boolean enabled) {
		this.drawHelpers = enabled;
		refresh();
	}

	public boolean hasPhotos() {
		return !photos.isEmpty();
	}

	/**
	 * Threshold of how many lienzos, at which it will start reducing the X
	 * randomizer (see shakeIt)
	 */
	private static final byte MAX_ITEMS_REDUCE_RND = 4;

	/**
	 * With fewer than four items, each one is fully randomized. Otherwise a cycling index is
	 * passed along: six items get 0, 1, 2, 3, 0, 1.
	 */
	public void shakeIt() {
		if (!hasPhotos()) {
			return;
		}
		synchronized (photos) {
			byte currentPhotoModRandomizer = 0; // cycles from 0 up to
												// MAX_ITEMS_REDUCE_RND - 1
			if (photos.size() < MAX_ITEMS_REDUCE_RND) {
				/* No need to randomize the enlarges */
				for (Photo2 p : photos) {
					p.randomizeAll(this.getWidth(), this.getHeight());
				}
			} else {
				for (Photo2 p : photos) {
					p.randomizeAll(
							this.getWidth(),
							this.getHeight(),
							currentPhotoModRandomizer);
					currentPhotoModRandomizer++;
					currentPhotoModRandomizer %= MAX_ITEMS_REDUCE_RND;
				}
			}
			
			/* Larger items go first, so they end up at the bottom */
			shortPhotos();

			/* Now redraw */
			refresh();
		}
	}

	private void shortPhotos() {
		synchronized (photos) {
			// Sorts by area times scale in descending order. A 100x100 item at scale 1 and a
			// 200x100 item at scale 0.5 both score 10000; since Collections.sort is stable, they
			// keep their relative order.
			Collections.sort(photos, new Comparator<Photo2>() {

				@Override
				public int compare(Photo2 lhs, Photo2 rhs) {
					int lhsResult = (int) (lhs.getThumb().getWidth()
							* lhs.getThumb().getHeight() * lhs.getScale());
					int rhsResult = (int) (rhs.getThumb().getWidth()
							* rhs.getThumb().getHeight() * rhs.getScale());
					return rhsResult - lhsResult;
				}

			});
		}
	}

	public boolean isCurrentLocked() {
		if (lastCurrentPhoto != null) {
			return lastCurrentPhoto.isBlocked();
		} else
			return false;
	}

	public void toggleCurrentImageBlock() {
		if (lastCurrentPhoto != null) {
			lastCurrentPhoto.setBlocked(!lastCurrentPhoto.isBlocked());
			refresh();
		}
	}

	/**
	 * The old image is recycled first. The result is true whenever the CollageBackgroundImage
	 * constructor returns.
	 */
	public boolean setBackgroundImage(String path) {
		/* If there is one, clear it */
		if (bgImage != null)
			clearBackgroundImage();

		this.bgImage = new CollageBackgroundImage(path);
		return hasBackgroundImage();
	}

	public boolean hasBackgroundImage() {
		return bgImage != null;
	}

	public CollageBackgroundImage getBackgroundImage() {
		return this.bgImage;
	}

	public void clearBackgroundImage() {
		if (bgImage != null)
			bgImage.recycle();
		bgImage = null;

	}

	/**
	 * Failures are reported as toasts; the out-of-memory case uses the localized error string.
	 */
	public void addStamp(String filename) {
		try {
			addPhoto(filename, TYPE_STAMP, true);
		} catch (InvalidImageException e) {
			/*
			 * If there is a problem with a stamp, don't delete it, just show a
			 * message
			 */
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Toast.makeText(getContext(),
					getResources().getString(R.string.error_oom),
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Get a reference to the current photo (if any)
	 * 
	 * @return The current photo
	 */
	public Photo2 getCurrentPhoto() {
		return currentPhoto;
	}

	public Photo2 getLastCurrentPhoto() {
		return lastCurrentPhoto;
	}

	/**
	 * Rotate all contents of the Lienzo
	 */
	public void rotate(int targetMode, int winWidth, int winHeight) {
		// The point takes x from winHeight and y from winWidth, swapped from the parameter order,
		// and every item receives it through addRotation.
		Point oldWinSize = new Point(winHeight, winWidth);
		isRotatingPhotos  = true;
		if (hasBackgroundImage()) {
			bgImage.rotate(targetMode);
		}
		synchronized (photos) {
			for (Photo2 photo : photos) {
				photo.addRotation(targetMode, oldWinSize);
			}
		}
		isRotatingPhotos = false;
	}

	/**
	 * Clears the canvas, reads the global settings and then rebuilds each item. It returns
	 * target_orientation. The keys border_color and target_orientation, and every per-item field,
	 * are required: a missing one throws JSONException. background and background_color are
	 * optional, and the color defaults to black.
	 */
	public int restoreFromJSON(JSONObject json, PhotoMix.collageLoaderAsyncTask clat)
			throws JSONException {

		/* Delete all current content */
		clear(false);
		if (hasBackgroundImage()) {
			clearBackgroundImage();
		}

		/* Get a background, if a background is mentioned */
		String bg = null;
		if (json.has("background")) {
			bg = json.getString("background");
		}

		int bgColor = Color.BLACK;
		if (json.has("background_color")) {
			bgColor = json.getInt("background_color");
		}

		int borderColor = json.getInt("border_color");

		JSONArray photoElements;
		try {
			photoElements = json.getJSONArray("values");
		} catch (JSONException jEx) {
			photoElements = new JSONArray();
			photoElements.put(json.getJSONObject("values"));
		}
		for (int i = 0; i < photoElements.length(); i++) {
			// Progress text such as "3/10" for the loader task.
			clat.update(String.format("%d/%d", i + 1, photoElements.length()));
			JSONObject json_PhotoItem = photoElements.getJSONObject(i);

			/* FILE NAME */
			String filename = json_PhotoItem.getString("filename");
			int pastePointX = json_PhotoItem.getInt("pos_x");
			int pastePointY = json_PhotoItem.getInt("pos_y");

			// Rotation and scale are stored as strings; a non-numeric value throws
			// NumberFormatException, which this method does not catch.
			float rotation = Float.parseFloat(json_PhotoItem
					.getString("rotation"));
			float scale = Float
					.parseFloat(json_PhotoItem.getString("scale"));
			int imageBorderColor = json_PhotoItem.getInt("border_color");
			int imageBorderSize = json_PhotoItem.getInt("border_size");
			boolean isStamp = json_PhotoItem.getBoolean("is_stamp");
			boolean isText = json_PhotoItem.getBoolean("is_text");
			boolean isBlocked = json_PhotoItem.getBoolean("is_blocked");

			Photo2 restoredPhoto = null;
			// 0 means the item loaded without error.
			int code = 0;
			try {
				if (!isText) {
					if (isStamp) {
						restoredPhoto = new Stamp(this.getContext(), filename,
								pastePointX, pastePointY);
					} else {
						restoredPhoto = new Photo2(this.getContext(), filename,
								pastePointX, pastePointY);
					}
				} else {
					restoredPhoto = new TextImage(this.getContext(), filename,
							pastePointX, pastePointY);
					((TextImage) restoredPhoto).restoreFromJSON(json_PhotoItem);
				}
			} catch (FileNotFoundException e) {
				code = 1;
			} catch (InvalidImageException e) {
				code = 4;
			} catch (OutOfMemoryError e) {
				code = 5;
			}

			/* Show the proper error message for each case */
			String errorMessage = null;
			switch (code) {
			case 1:
				errorMessage = this
						.getContext()
						.getString(R.string.error_collage_file_not_found);
				break;
			case 4:
				errorMessage = this.getContext().getString(
						R.string.invalid_image_file);
				break;
			case 5:
				errorMessage = this.getContext()
						.getString(R.string.oom_loading);
				/* Also, kill the current lienzo */
				clear(true);
				break;
			}

			if (errorMessage != null) { // annoying workaround in order to pass
										// an asynctask result to a Toast
				showToastInMainUIThread(errorMessage);
			}

			// Properties are applied after construction, and updateAll runs once all the setters
			// are done.
			if (restoredPhoto != null) {
				restoredPhoto.setPosition(pastePointX, pastePointY);
				restoredPhoto.setBlocked(isBlocked);
				restoredPhoto.setBorderColor(imageBorderColor);
				restoredPhoto.setBorderSize(imageBorderSize);
				restoredPhoto.setRotation(rotation);
				restoredPhoto.setScale(scale);
				restoredPhoto.updateAll();
				restoredPhoto.startAnimation(false, false);
				synchronized (photos) {
					photos.add(restoredPhoto);
				}
			}

		}

		// now, reload settings
		setBackgroundColor(bgColor, false);
		if (bg != null)
			setBackgroundImage(bg);
		setBorderColor(borderColor, false);
		return json.getInt("target_orientation");
	}

	/**
	 * Requires an Activity context; the toast is posted to its UI thread because restore may run
	 * off it.
	 */
	private void showToastInMainUIThread(final String errorMsg) {
		((Activity) this.getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(LienzoCanvas.this.getContext(), errorMsg,
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Add a new text item with the specified settings
	 * 
	 * @param intent
	 *            The intent containing all the parameters of the text (color,
	 *            font, alignment, etc.
	 */
	public TextImage addText(Intent intent) {
		TextImage ret = null;
		String filename = intent
				.getStringExtra("com.landaren.texttobitmap.filename");

		try {
			// initWithData runs after the item is already in the list; on any caught failure the
			// method returns null.
			ret = (TextImage) addPhoto(filename, TYPE_TEXT, true);
			ret.initWithData(intent);
		} catch (InvalidImageException e) {
			/*
			 * If there is a problem with a text, don't delete it, just show a
			 * message
			 */
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Toast.makeText(getContext(),
					getResources().getString(R.string.error_oom),
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		return ret;
	}

	public int getBorderSize() {
		// Taken from the bottom item, falling back to PhotoMix.DEFAULT_BORDER_SIZE on an empty
		// canvas.
		return photos.size() > 0 ? photos.get(0).getBorderSize() : PhotoMix.DEFAULT_BORDER_SIZE;
	}

	public boolean isMultitouchEnabled() {
		return multitouchEnabled;
	}

	private void setMultitouchEnabled(boolean multitouchEnabled) {
		this.multitouchEnabled = multitouchEnabled;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Key strings are resolved on every change; one key can update only its matching flag.
		String multitouchPrefKey = mContext
				.getString(R.string.preference_multitouch_key);
		String tapToTopPrefKey = mContext
				.getString(R.string.preference_tap_to_top_key);
		String showLockKey = mContext.getString(R.string.preference_show_lock_key);

		if (key.equals(multitouchPrefKey))
			updateMultitouchFromPreference();
		if (key.equals(tapToTopPrefKey))
			updateTapToTopPreference();
		if (key.equals(showLockKey))
			updateShowLockPreference();
	}

	private void updateShowLockPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getContext());
		String showLockKey = mContext.getString(R.string.preference_show_lock_key);
		// Defaults to true when unset, as the other two preference flags do.
		doShowLock = prefs.getBoolean(showLockKey, true);
	}

	private void updateTapToTopPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getContext());
		String tapToTopPrefKey = mContext
				.getString(R.string.preference_tap_to_top_key);
		tapToTop = prefs.getBoolean(tapToTopPrefKey, true);
	}

	private void updateMultitouchFromPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getContext());
		String multitouchPreferenceKey = mContext
				.getString(R.string.preference_multitouch_key);
		this.setMultitouchEnabled(prefs.getBoolean(multitouchPreferenceKey, true));
		PhotoMix.Log(TAG, "Setting multitouch: " + isMultitouchEnabled());
	}

	public Integer getNumberOfStamps() {
		Integer ret = 0;
		synchronized (photos) {
			List<Photo2> collagePhotos = getPhotos();
			for (Photo2 photo : collagePhotos) {
				// Counts items that are Stamp but not TextImage.
				if (photo instanceof Stamp && !(photo instanceof TextImage)) {
					ret++;
				}
			}
		}
		return ret;
	}

	public Integer getNumberOfText() {
		int ret = 0;
		synchronized (photos) {
			List<Photo2> collagePhotos = getPhotos();
			for (Photo2 photo : collagePhotos) {
				if (photo instanceof TextImage) {
					ret++;
				}
			}
		}
		return ret;
	}

	public int getNumberOfImages() {
		// Derived by subtraction: 7 items with 2 texts and 3 stamps give 2 images.
		return getNumberPhotos() - getNumberOfText() - getNumberOfStamps();
	}

	public void removeImageFromList(Photo2 in_photo) {
		synchronized (photos) {
			PhotoMix.Log("Collage", "Removing...");
			// This is the call that takes an item out of the drawing list outright.
			photos.remove(in_photo);
		}
	}

	protected void resetCurrent() {
		PhotoMix.Log("Collage", "Trying to reset...");
		if (lastCurrentPhoto!=null) {
			lastCurrentPhoto.reset();
			this.invalidate();
			PhotoMix.Log("Collage", "Reset DONE!");
		}
	}

	public Photo2 getFirstPhoto() {
		synchronized (photos) {
			for (Photo2 photo : photos) {
				// Exact class match, so any subclass of Photo2 is skipped; returns the lowest
				// plain photo, or null.
				if (photo.getClass().equals(Photo2.class)) {
					return photo;
					
				}
			}
		}
		return null;
	}

}
