package com.landaren.collage;

import com.landaren.collage_base_lib.MathUtils;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

/**
 * Geometry for a movable, rotatable and scalable item: pos is its centre, and corners are worked
 * out in local coordinates around it.
 */
public class PhysicalPhoto2 {

	// For mode, we are either idle, rotating, or moving
	protected static final int IDLE = 0;
	private static final int MOVE = 1;
	private static final int ROTATE = 2;

	public static final String TAG = "DAVID";

	// Used for scaling/rotating/filling
	public int HOT_ZONE_SIZE = 50;
	public float MIN_SCALE_SIZE = 0.5f;

	// Dimensions for view; set by subclass
	protected int width;
	protected int height;

	// Mode is either move or rotate
	protected int MODE = MOVE;

	// Rotation
	private float rotation = 0.0f;
	private float initialRotation = 0.0f;
	protected float scale = 1.0f;
	private float initialScaleLength = 0.0f;

	// Various positioning points
	private final Point pastePoint = new Point(); // Used for paste
	private final Point pos = new Point(); // Center point. Local-local point!!!
	private final Point cursor = new Point(0, 0); // Cursor position
	private final Rect coarseRect = new Rect();
	private final Point initialRotationPoint = new Point();
	private final Point rotationPoint = new Point();

	private final Random random = new Random();

	PhysicalPhoto2() {
	}

	/**
	 * Order matters: each step reads values set by the steps before it, and the initial scale
	 * length must come from the unrotated, unscaled rotation point.
	 */
	protected void setupValues(final int x, final int y, final int imageWidth) {

		// These set values are required for rot/scale/displace operations
		setupHotZoneSize(imageWidth);
		setPosition(x, y);
		updatePastePoint();
		updateRotationPoint();
		setupRotationAngle();
		setInitialScaleLength(MathUtils.length(getRotationPoint().x,
				getRotationPoint().y));
		updateCoarseRect();

		// Set cursor pos
		setCursor(x, y);
	}

	private void setupHotZoneSize(final int imageWidth) {
		HOT_ZONE_SIZE = imageWidth / 6;
	}

	protected void updateCoarseRect() {

		// Local y points up (LocalToGlobal flips it), so min_y keeps the largest local y and max_y
		// the smallest; p1 and p2 below then end up as the top-left and bottom-right corners.
		int min_x = 10000000, min_y = -10000000, max_x = -10000000, max_y = 10000000;
		final Point p1 = new Point();
		final Point p2 = new Point();
		final Point p3 = new Point();
		final Point p4 = new Point();

		final int x0 = -width / 2;
		final int x1 = width / 2;
		final int y0 = height / 2;
		final int y1 = -height / 2;

		p1.set(x0, y0);
		p2.set(x1, y0);
		p3.set(x1, y1);
		p4.set(x0, y1);

		final Point polygonPoints[] = { p1, p2, p3, p4 };

		for (int i = 0; i < polygonPoints.length; i++) {
			final Point p = polygonPoints[i];
			MathUtils.transformPoint(p, getRotation(), getScale());
			min_x = Math.min(min_x, p.x);
			min_y = Math.max(min_y, p.y);
			max_x = Math.max(max_x, p.x);
			max_y = Math.min(max_y, p.y);
		}

		p1.set(min_x, min_y);
		p2.set(max_x, max_y);

		MathUtils.LocalToGlobal(getPosition(), p1);
		MathUtils.LocalToGlobal(getPosition(), p2);

		coarseRect.set(p1.x, p1.y, p2.x, p2.y);
	}

	private void setupRotationAngle() {
		// Get angle for half of hypotenuse in the bottom-left corner
		final int x = ((width / 2) - HOT_ZONE_SIZE);
		final int y = ((height / 2) - HOT_ZONE_SIZE);
		rotationPoint.set(x, y);
		initialRotationPoint.set(x, y);
		// Get initial angle
		initialRotation = (float) Math.toDegrees(Math.atan2(height, width));
	}

	protected void updatePastePoint() {
		// Update the copy buffer (bottom-left corner)
		final Point p = new Point(-width / 2, height / 2);
		MathUtils.transformPoint(p, 0, getScale());
		MathUtils.LocalToGlobal(getPosition(), p);
		pastePoint.set(p.x, p.y);
	}

	protected void updateRotationPoint() {
		// Get angle for half of hypotenuse in the bottom-left corner
		final int x = ((width / 2) - HOT_ZONE_SIZE);
		final int y = ((height / 2) - HOT_ZONE_SIZE);

		// Find the current rotation offset of the corner point and move it
		final Point p = new Point(x, y);
		MathUtils.transformPoint(p, getRotation(), getScale());
		rotationPoint.set(p.x, p.y);
	}

	/**
	 * scale is the cursor's distance from the centre over the starting corner distance, so
	 * dragging to twice that distance doubles the size.
	 */
	private void updateScaleLength(final float x, final float y) {
		final Point p = new Point((int) x, (int) y);
		MathUtils.globalToLocal(getPosition(), p);

		final float newLength = MathUtils.length(p.x, p.y);
		scale = newLength / getInitialScaleLength();
	}

	public Point getRotationPoint() {
		return rotationPoint;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	private void setInitialScaleLength(final float initialScaleLength) {
		this.initialScaleLength = initialScaleLength;
	}

	public float getInitialScaleLength() {
		return initialScaleLength;
	}

	public Point getPosition() {
		return pos;
	}

	public Point getPastePoint() {
		return pastePoint;
	}

	public Rect getCoarseRect() {
		return coarseRect;
	}

	protected void setCursor(final int x, final int y) {
		cursor.set(x, y);
	}

	public void moveCursor(final float x, final float y) {
		switch (MODE) {
		case MOVE:
			displace(x, y);
			break;
		case ROTATE:
			rotate(x, y);
			break;
		}

		// The cursor is stored after the move, because displace works from the distance to the
		// previous cursor.
		setCursor((int) x, (int) y);
	}

	private void rotate(final float x, final float y) {
		final float vX = pos.x - x;
		final float vY = -(pos.y - y);

		float newX = vX;
		float newY = vY;

		// We break into two cases: right and left side of the circle. This
		// is to allow 360 degree rotation. Note that we're assuming the
		// invert y-axis to simplify some of these calculations. Rather than
		// dealing with complicated atan2 precision issues, the step is pushed
		// to the left or right segment of the plane.

		newX += 0.001;

		if (newX < pos.x)
			if (newY >= pos.y)
				rotation = (float) (Math.atan2(newY, newX) + Math.PI);
			else
				rotation = (float) (Math.atan2(newY, newX) - Math.PI);
		else if (newX > pos.x)
			rotation = (float) Math.atan2(newY, newX);

		// Account for our initial rotation offset
		rotation = (float) -((Math.toDegrees(rotation) - initialRotation) % 360);

		updateRotationPoint();
		updateScaleLength(x, y);
		updatePastePoint();
		updateCoarseRect();
	}

	/**
	 * Maps the centre into the rotated window, e.g. LANDSCAPE with winSize.y 800 turns (100, 200)
	 * into (600, 100), and then turns the item by 90 degrees.
	 */
	public void addRotation(final float targetMode, final Point winSize) {
		// Update position point
		final Point oldPos = getPosition();

		int newX, newY;
		if (targetMode == Photo2.LANDSCAPE) {
			newX = winSize.y - oldPos.y;
			newY = oldPos.x;
		} else {
			newX = oldPos.y;
			newY = winSize.x - oldPos.x;
		}

		setPosition(newX, newY);
		setCursor(newX, newY);

		int angle = 90;
		if (targetMode == Photo2.PORTRAIT)
			angle = -90;

		rotation += (angle % 360);

		updateRotationPoint();
		updatePastePoint();
		updateCoarseRect();
	}

	public void displace(final float x, final float y) {
		final int deltaX = (int) (cursor.x - x);
		final int deltaY = (int) (cursor.y - y);

		pos.offset(-deltaX, -deltaY);
		// Moving only shifts the cached rectangle and paste point; nothing is recomputed.
		coarseRect.offset(-deltaX, -deltaY);
		pastePoint.offset(-deltaX, -deltaY);
	}

	public void updateMode() {
		MODE = inRotationZone(cursor.x, cursor.y) ? ROTATE : MOVE;
	}

	private boolean inRotationZone(final int x, final int y) {
		// Check surrounding cursor area to determine if in rotation area
		return getRotationZone().contains(x, y);
	}

	/**
	 * The rectangle holds the whole rotated outline, so a point outside it can never be inside the
	 * item.
	 */
	public boolean containsPoint(final int x, final int y) {
		// Bail early with a coarse test. Check for fine if passes coarse (since
		// fine is much more expensive)
		boolean ret = false;

		if (coarseRect.contains(x, y))
			ret = checkFineContains(x, y);

		return ret;
	}

	private boolean checkFineContains(final int x, final int y) {
		// First project into our local coordinate
		final Point testPoint = new Point(x, y);
		MathUtils.globalToLocal(getPosition(), testPoint);

		final Point p1 = new Point();
		final Point p2 = new Point();
		final Point p3 = new Point();
		final Point p4 = new Point();

		final int x0 = -width / 2;
		final int x1 = width / 2;
		final int y0 = height / 2;
		final int y1 = -height / 2;

		p1.set(x0, y0);
		p2.set(x1, y0);
		p3.set(x1, y1);
		p4.set(x0, y1);

		MathUtils.transformPoint(p1, getRotation(), getScale());
		MathUtils.transformPoint(p2, getRotation(), getScale());
		MathUtils.transformPoint(p3, getRotation(), getScale());
		MathUtils.transformPoint(p4, getRotation(), getScale());

		final Point polygonPoints[] = { p1, p2, p3, p4 };
		return MathUtils.pointInPolygon(testPoint, polygonPoints);
	}

	public void setPosition(final int x, final int y) {
		pos.set(x, y);
	}

	public Rect getRotationZone() {
		final Rect zone = new Rect();

		final Point p = new Point(getRotationPoint());
		MathUtils.LocalToGlobal(getPosition(), p);
		// Zone is constrained to min size if scaled down below min scale
		// size. This is to maintain a reasonably sized target zone.
		final double size = Math.max(getScale(), MIN_SCALE_SIZE);
		zone.set(p.x - (int) (HOT_ZONE_SIZE * size), p.y
				- (int) (HOT_ZONE_SIZE * size), p.x
				+ (int) (HOT_ZONE_SIZE * size), p.y
				+ (int) (HOT_ZONE_SIZE * size));

		return zone;
	}

	public void randomizeAll(final int w, final int h) {
		randomizeScale(w, h);
		randomizePosition(w, h, 0, 0);
		randomizeRotation();
		updateAll();
	}

	public void updateAll() {
		updateRotationPoint();
		updatePastePoint();
		updateCoarseRect();
	}

	/**
	 * Zones 0-3 pick one quarter of the w by h area; any other value uses the south-east quarter.
	 */
	public void randomizeAll(final int w, final int h, final int zone) {
		randomizeAll(w, h);

		// Select the quad we want to randomize in. Each quad subject to a
		// margin to make pic appear more fully contained within a single area
		final float zoneWidth = w / 2.0f;
		final float zoneHeight = h / 2.0f;

		int offsetX = (int) zoneWidth;
		int offsetY = (int) zoneHeight;

		switch (zone) {
		case 0: // NW
			offsetX = 0;
			offsetY = 0;
			break;
		case 1: // NE
			offsetX = (int) zoneWidth;
			offsetY = 0;
			break;
		case 2: // SW
			offsetX = 0;
			offsetY = (int) zoneHeight;
			break;
		case 3: // SE
			offsetX = (int) zoneWidth;
			offsetY = (int) zoneHeight;
			break;
		}

		randomizePosition(zoneWidth, zoneHeight, offsetX, offsetY);
		updateAll();
	}

	private void randomizeRotation() {
		// Gives an angle between -45 and 45 degrees, evenly spread; values near 0 come from both
		// ends of the random range.
		float amount = random.nextFloat();
		if (amount < 0.5)
			amount *= -90.0f;
		else
			amount = (1 - amount) * 90.0f;
		setRotation(amount);
	}

	private void randomizePosition(final float w, final float h,
			final int offsetX, final int offsetY) {
		// Keeps the point out of the outer 20% on each side, e.g. x stays between 80 and 320 when
		// w is 400.
		final float FRACTION = 0.2f;

		final float w1 = w * (1.0f - FRACTION * 2.0f);
		final float h1 = h * (1.0f - FRACTION * 2.0f);
		final int x = (int) (random.nextFloat() * w1 + FRACTION * w) + offsetX;
		final int y = (int) (random.nextFloat() * h1 + FRACTION * h) + offsetY;

		MODE = MOVE;
		moveCursor(x, y);
	}

	private void randomizeScale(final float w, final float h) {
		/*
		 * The longer side of the image ends up between 60% and 100% of its
		 * original size
		 */
		final float rand = random.nextFloat();
		float scaleSize, originalSize, minScaleSize, maxScaleSize;

		if (width >= height) {
			minScaleSize = width * 0.6f;
			maxScaleSize = width;
			originalSize = width;
		} else {
			minScaleSize = height * 0.6f;
			maxScaleSize = height;
			originalSize = height;
		}

		// Get scale size
		scaleSize = Math.max(minScaleSize, rand * maxScaleSize);
		// Get scale by ratio
		setScale(scaleSize / originalSize);
	}

	public void setRotation(final float rot) {
		rotation = rot;
	}

	public void setScale(final float s) {
		this.scale = s;
	}

}
