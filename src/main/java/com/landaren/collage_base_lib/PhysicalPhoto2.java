package com.landaren.collage_base_lib;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

/** A class that adds 2D positional, rotation and scaling functionality to a bitmap
 * such that it behaves like a physical photo on a desk or a collage on a board.
 * 
 * It handles the 'fine' containment detection, rotational movement, roughly
 * contains the logic for displacement, resizing, rotating from corners.
 * 
 * It doesn't assume anything about drawing.
 */
public class PhysicalPhoto2 { 
	public static final String TAG = "Collage";
	protected static final int IDLE = 0;
	protected static final int MOVE = 1;
	protected static final int ROTATE = 2;
	/** Size of the rotation hot zone around the corner. **/
	public int HOT_ZONE_SIZE = 50;
	/* Minimum scale used when sizing the rotation hot zone, so that
	 * the zone stays usable on small images.
	 */
	public float MIN_SCALE_SIZE = 0.5f;
	/** base size **/
	protected int width;
	protected int height;
	/** anchor for paste operation **/
	private final Point pastePoint = new Point();
	/** current center position **/
	private final Point pos = new Point();
	/** current cursor position **/
	private final Point cursor = new Point(0,0);
	/** axis-aligned bounding box of the rotated and scaled image **/
	private final Rect coarseRect = new Rect();
	/** initial position of rotation point given rotation and scale parameters. **/
	private final Point initialRotationPoint = new Point();

	/** current relative rotation anchor point 
	 * position is relative to center position. **/
	private final Point rotationPoint = new Point();
  
	/** Mode of operation, i.e. move, rotate. **/
	protected int MODE = MOVE;
	/*
	 * Random numbers are used to mildly mutate the initial placement
	 * of the image on the screen.
	 */
	private final Random random = new Random();
	/** scale factor to change size from base attributes **/
	protected float scale = 1.0f;
	/** rotation about relative anchor point. **/
	private float rotation = 0.0f;
	/** base rotation **/
	private float initialRotation = 0.0f;
	/** base scale length **/
	private float initialScaleLength = 0.0f;

	PhysicalPhoto2() {}

	/** Configures the image to the required initial
	 * position and scaling parameters.
	 * @param posx center x in global co-ordinates.
	 * @param posy center y in global co-ordinates.
	 * @param tileSize size from which the hot zone size is derived.
	 */
	protected void setupValues(int posx, int posy, int tileSize) {
		/* compute global size of corner tile once. */
		setupHotZoneSize(tileSize); 
		/* initialize physical parameters of object */
		setPosition(posx,posy);
		/* initialize key positional metrics */
		updatePastePoint();
		updateRotationPoint();
		setupRotationAngle();
		// Must run after updateRotationPoint, because the base scale length is the distance of the
		// rotation point from the center and later scaling divides by it.
		setInitialScaleLength(MathUtils.length(getRotationPoint().x, getRotationPoint().y));
		updateCoarseRect();
		setCursor(posx, posy);
	}
	/**
	 * Calculate size of hot zone.
	 * @param tileSize size from which the hot zone size is derived.
	 */
	private void setupHotZoneSize(int tileSize) {
		// Integer division, so for example a tile size of 300 gives a hot zone of 50, and tile
		// sizes below 6 give zero.
		HOT_ZONE_SIZE = tileSize/6;
	}
	/**
	 * Computes an axis-aligned bounding rectangle of the rotated and
	 * scaled image.  Used for fast determination of
	 * whether a pointing event is on or over the image.
	 */
	protected void updateCoarseRect() {
		Point p1 = new Point();
		Point p2 = new Point();
		Point p3 = new Point();
		Point p4 = new Point();
		/*  from image centric local co-ordinates */
		int x1 = -width/2;
		int x2 = width/2;
		int y1 = height/2;
		int y2 = -height/2;
		p1.set(x1,y1);
		p2.set(x2,y1);
		p3.set(x2,y2);
		p4.set(x1,y2);
		Point[] tmp = {p1,p2,p3,p4};
		/* transform all four corners */
		int minx = 10000000;
		int maxx = -10000000;
		int miny = 10000000;
		int maxy = -10000000;
		for(Point tp: tmp) {
			MathUtils.transformPoint(tp, getRotation(), getScale());
			minx = Math.min(minx, tp.x);
			maxx = Math.max(maxx, tp.x);
			miny = Math.min(miny, tp.y);
			maxy = Math.max(maxy, tp.y);
		}
		/* opposite corners of the bounding box */
		p1.set(minx,maxy);
		p2.set(maxx,miny);
		/* from local to global co-ordinates and update rect */
		MathUtils.LocalToGlobal(getPosition(), p1);
		MathUtils.LocalToGlobal(getPosition(), p2);
		coarseRect.set(p1.x,p1.y,p2.x,p2.y);
	}
	/**
	 * Set the starting position of the rotation anchor point.
	 * The rotation anchor point is located in hot zone corner
	 * of the image.
	 * The initial rotation is the angle of the image diagonal,
	 * based on the image aspect ratio.
	 */
	private void setupRotationAngle() {
		// The anchor sits HOT_ZONE_SIZE in from the corner on both axes, for example a 400 by 300
		// image with a zone of 50 gives (150, 100).
		int x = width/2 - HOT_ZONE_SIZE;
		int y = height/2 - HOT_ZONE_SIZE;
		rotationPoint.set(x,y);
		initialRotationPoint.set(x, y);
		// Angle of the diagonal in degrees, for example atan2(300, 400) is about 36.87 for a 400
		// by 300 image; rotate subtracts it so the corner drag starts at zero rotation.
		initialRotation = (float)Math.toDegrees(Math.atan2(height, width));
	}
	/**
	 * Recalculate the paste point as the scaled corner
	 * of the photo in global co-ordinates.
	 */
	protected void updatePastePoint() {
		Point tmp = new Point(-width/2, height/2);
		// Rotation is passed as zero, so the paste point follows scale only and not rotation.
		MathUtils.transformPoint(tmp, 0.0f, getScale());
		/* re-origin to global position. */
		MathUtils.LocalToGlobal(getPosition(), tmp);
		pastePoint.set(tmp.x, tmp.y);
	}
	/**
	 * Recalculate the position of the rotation point based
	 * on the rotation angle and the initial position.
	 */
	protected void updateRotationPoint() { 
		int x = width/2 - HOT_ZONE_SIZE;
		int y = height/2 - HOT_ZONE_SIZE;
		Point rp = new Point(x,y);
		/* adjust for rotation/scale of image. */
		MathUtils.transformPoint(rp, getRotation(), getScale());
		rotationPoint.set(rp.x, rp.y);
	}
	/**
	 * Update scale length given cursor position.
	 */
	private void updateScaleLength(float x, float y) {
		/* The distance in the image co-ordinates. */
		Point tmp = new Point((int)x,(int)y);
		MathUtils.globalToLocal(getPosition(), tmp);
		float len = MathUtils.length(tmp.x, tmp.y);
		// Divides by the base length set in setupValues; if that is zero, for example when the
		// anchor falls on the center, the scale becomes infinite or NaN.
		scale = len/getInitialScaleLength();
	}
	/**
	 * @return the rotation point
	 */
	public Point getRotationPoint() {
		return rotationPoint;
	}
	/**
	 * @return the rotation
	 */
	public float getRotation() {
		return rotation;
	}
	/**
	 * @param rotation the rotation to set
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
	/**
	 * @return the scale
	 */
	public float getScale() {
		return scale;
	}
	/**
	 * @param scale the scale to set
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}
	/**
	 * @return the initialScaleLength
	 */
	public float getInitialScaleLength() {
		return initialScaleLength;
	}
	/**
	 * @param initialScaleLength the initialScaleLength to set
	 */
	private void setInitialScaleLength(float initialScaleLength) {
		this.initialScaleLength = initialScaleLength;
	}
	/**
	 * @return the position
	 */
	public Point getPosition() {
		return pos;
	}
	/**
	 * @param position the position to set
	 */
	public void setPosition(Point position) {
		setPosition(position.x, position.y);
	}
	public Point getPastePoint() {
		return pastePoint;
	}
	public Rect getCoarseRect() {
		return coarseRect;
	}
	protected void setCursor(int x, int y) {
		cursor.set(x,y);
	}
	
	/** Moves the cursor anchor to the specified point handling
	 * movement, rotation, scaling, based on the mode of operation.
	 */
	public void moveCursor(float x, float y) {
		switch(MODE) {
		case MOVE:
			displace(x,y);
			break;
		case ROTATE:
			rotate(x,y);
			break;
		}
		/* now set the new cursor position. */
		setCursor((int)x,(int)y);
	}
  	/**
  	 * Rotate the photo towards point x, y and rescale it to the
  	 * distance of that point from the center.
  	 * A small increment is added to the horizontal offset before
  	 * computing the angle.  The vertical offset is flipped so that
  	 * y grows upwards.
  	 * @param x screen co-ordinate of cursor
  	 * @param y screen co-ordinate of cursor
  	 */
	private void rotate(float x, float y) {
		/* in image relative coordinates (starting with 0,0). */
		float ax = pos.x-x;
		float ay = -(pos.y-y);
		// The small offset stops ax from being exactly zero when the cursor lies straight above or
		// below the center.
		ax = (float)(ax + 0.001d);
		if(ax < pos.x) {
			if(ay >= pos.y) {
				rotation = (float)(Math.atan2(ay,ax)+Math.PI);
			} 
			else {
				rotation = (float)(Math.atan2(ay,ax)-Math.PI);
			}
		}
		else if(ax > pos.x) {
			rotation = (float)Math.atan2(ay,ax);
		}
		// atan2 gives radians, so the result is converted to degrees, offset by the diagonal angle
		// and negated to match screen rotation direction.
		rotation = -(float)((Math.toDegrees(rotation)-initialRotation)%360);
		// Order matters: the rotation point and scale depend on the new rotation, and the paste
		// point and coarse rect depend on the new scale.
		updateRotationPoint();
		updateScaleLength(x,y);
		updatePastePoint();
		updateCoarseRect(); 
	}
	public void addRotation(float targetMode, Point winSize) { 
		int newX;
		int newY;
		Point oldPos = getPosition();
		// LANDSCAPE maps the center through one quarter turn using winSize.y; any other value uses
		// winSize.x for the opposite turn.
		if(targetMode==Photo2.LANDSCAPE) {
			newX = winSize.y-oldPos.y;
			newY = oldPos.x;
		} else {
			newX = oldPos.y;
			newY = winSize.x-oldPos.x;
		}
		setPosition(newX,newY);
		setCursor(newX,newY);
		int angle = 90;
		// Only PORTRAIT turns by -90 degrees; every other value, including LANDSCAPE, adds 90.
		if(targetMode==Photo2.PORTRAIT) {
			angle = -90;
		}
		rotation += angle%360;
		updateRotationPoint();
		updatePastePoint();
		updateCoarseRect(); 
	}
	
	/**
	 * Moves the center position of the photo.
	 * @param x new position of cursor
	 * @param y new position of cursor
	 */
	public void displace(float x, float y) {
		int dx = (int)(cursor.x-x);
		int dy = (int)(cursor.y-y);
		// The coarse rect and paste point are shifted by the same delta rather than recomputed,
		// since a pure move leaves rotation and scale unchanged.
		pos.offset(-dx, -dy);
		coarseRect.offset(-dx, -dy);
		pastePoint.offset(-dx, -dy);
	}
	/**
	 * Switches to the appropriate mode of operation based
	 * on the rotation tile zone of the image.
	 */
	public void updateMode() {
		// Uses the stored cursor, so setCursor must be called with the touch point before this.
		MODE = inRotationZone(cursor.x, cursor.y) ? ROTATE : MOVE;
	}
	/**
	 * True if the cursor is in the rotation hot zone.
	 * @return true if active zone.
	 */
	private boolean inRotationZone(int x, int y) {
		return getRotationZone().contains(x, y);
	}

	/**
	 * Checks the coarse rectangle first, then the exact outline.
	 */
	public boolean containsPoint(int x, int y) {
		// The cheap axis-aligned test rejects most points before the polygon test.
		if(coarseRect.contains(x, y)) {
			return checkFineContains(x,y);
		}
		return false;
	}
	/** Checks if the point lies in the rotated and scaled outline
	 * of the image.
	 */
	private boolean checkFineContains(int x, int y) {
		Point p = new Point(x, y);
		/* transform event point to local image co-ordinates */
		MathUtils.globalToLocal(getPosition(), p);
		Point p1 = new Point();  /* nw */
		Point p2 = new Point();  /* ne */
		Point p3 = new Point();  /* se */
		Point p4 = new Point();  /* sw */
		/*  from image centric local co-ordinates */
		int x1 = -width/2;
		int x2 = width/2;
		int y1 = height/2;
		int y2 = -height/2;
		p1.set(x1,y1);
		p2.set(x2,y1);
		p3.set(x2,y2);
		p4.set(x1,y2);
		/* transform all four corners */
		MathUtils.transformPoint(p1, getRotation(), getScale());
		MathUtils.transformPoint(p2, getRotation(), getScale());
		MathUtils.transformPoint(p3, getRotation(), getScale());
		MathUtils.transformPoint(p4, getRotation(), getScale());
		/* and are they in the polygon? */
		return MathUtils.pointInPolygon(p, new Point[]{p1,p2,p3,p4});
	}
	/**
	 * Sets the position of the image center.
	 * Not tied to any assumptions about
	 * the meaning of global or local, so must
	 * know exactly what you are doing to use it.
	 */
	public void setPosition(int x, int y) {
		pos.set(x,y);
	}
	/**
	 * @return rotation hot zone point in global co-ordinates.
	 */
	public Point getLocalRotationPoint() {
		Point tmp = new Point(getRotationPoint());
		MathUtils.LocalToGlobal(getPosition(), tmp);
		return tmp;
	}
	/**
	 * @return rotation hot zone to determine when to switch
	 * into rotation mode given user input, i.e. when the mouse is
	 * in the rotation hot zone.
	 */
	public Rect getRotationZone() {
		Rect tmp = new Rect();
		Point p = new Point(getRotationPoint());
		MathUtils.LocalToGlobal(getPosition(), p);
		// The zone never shrinks below MIN_SCALE_SIZE times HOT_ZONE_SIZE on each side, so it
		// stays reachable on small images.
		double size = Math.max(getScale(), MIN_SCALE_SIZE);
		int sx1 = p.x - (int)(HOT_ZONE_SIZE*size);
		int sy1 = p.y - (int)(HOT_ZONE_SIZE*size);
		int sx2 = p.x + (int)(HOT_ZONE_SIZE*size);
		int sy2 = p.y + (int)(HOT_ZONE_SIZE*size);
		tmp.set(sx1, sy1, sx2, sy2);
		return tmp;
	}
	public void randomizeAll(int width, int height) {
		randomizeScale(width,height);
		randomizePosition(width, height, 0, 0);
		randomizeRotation();
		updateAll();
	}
	public void updateAll() {
		updateRotationPoint();
		updatePastePoint();
		updateCoarseRect();
	}
	/**
	 * Zones 0, 1 and 2 choose the top-left, top-right and bottom-left quarter of the area; any
	 * other value chooses the bottom-right quarter.
	 */
	public void randomizeAll(int width, int height, int zone) {
		randomizeAll(width,height);
		float zoneWidth = width/2.0f;
		float zoneHeight = height/2.0f;
		int offsetX = (int)zoneWidth;
		int offsetY = (int)zoneHeight;
		switch(zone) {
		case 0:
			offsetX = 0;
			offsetY = 0;
			break;
		case 1:
			offsetY = 0;
			break;
		case 2:
			offsetX = 0;
			break;
		}
		randomizePosition(zoneWidth,zoneHeight,offsetX,offsetY);
		updateAll();
	}
	/**
	 * Randomly rotates the image by a small angle.
	 */
	private void randomizeRotation() {
		float num = random.nextFloat();
		// Gives an angle from -45 to 45 degrees, largest in size near num of 0.5 and near zero at
		// both ends.
		float rot = (num<0.5?(-90.0f*num):(90.0f*(1.0f-num)));
		setRotation(rot);
	}
	/**
	 * Randomly places the image between 20% and 80% of the given
	 * area in each axis, shifted by the given offsets.
	 */
	private void randomizePosition(float w, float h, int offsetX, int offsetY) {
		int cx = (int)((random.nextFloat())*(w*0.6f)+(w*0.2f))+offsetX;
		int cy = (int)((random.nextFloat())*(h*0.6f)+(h*0.2f))+offsetY;
		// Forcing MOVE makes moveCursor displace the image instead of rotating it; the cursor
		// starts at the centre so the centre lands on (cx, cy).
		MODE = MOVE;
		setCursor(pos.x, pos.y);
		moveCursor(cx,cy);
	}
	/** Scales image by a random factor between 60% and 100% of its native size.
	 */
	private void randomizeScale(float width, float height) { 
		float num = random.nextFloat();
		float scaleSize = 0.0f;
		float originalSize = 0.0f;
		if(this.width>=this.height) {
			scaleSize = this.width*0.6f; 
			originalSize = this.width;
			// The scale is num clamped below at 0.6, so values from 0.6 to 1.0, using the longer
			// side of the image.
			scaleSize = Math.max(scaleSize, num*this.width);
			setScale(scaleSize/originalSize);
			
		} else {
			scaleSize = this.height*0.6f; 
			originalSize = this.height;
			scaleSize = Math.max(scaleSize, num*this.height);
			setScale(scaleSize/originalSize);
		}
		
	}

}
