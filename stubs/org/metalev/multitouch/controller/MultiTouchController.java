// Stand-in for the multitouch controller library: turns touch events into drag, pinch-scale and
// two-finger rotation of one object, read and written through the canvas callbacks.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

	/** The view whose objects are moved; it finds, reads, moves and selects them. */
	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	/** The touch point of the gesture: one finger, or the midpoint of the first two. */
	public static class PointInfo {
		private float x, y;

		private PointInfo() {
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	/** Centre, scale and angle (radians) of an object. */
	public static class PositionAndScale {
		private float xOff, yOff, scale = 1f, angle;
		private boolean updateScale, updateAngle;

		private PositionAndScale() {
		}

		// Separate X/Y scaling is not supported: the X/Y values are accepted and ignored.
		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getAngle() {
			return angle;
		}
	}

	/** Below this finger distance (pixels) scale and angle are too unsteady to follow. */
	private static final float MIN_PINCH_DISTANCE = 10f;

	private final MultiTouchObjectCanvas<T> canvas;
	private final boolean handleSingleTouchEvents;
	private final PointInfo point = new PointInfo();
	private final PositionAndScale start = new PositionAndScale();
	private final PositionAndScale current = new PositionAndScale();

	private T dragged;
	private float startX, startY, startDistance, startFingerAngle;
	private float lastDistance, lastFingerAngle;
	private boolean pinch;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas, boolean handleSingleTouchEvents) {
		this.canvas = canvas;
		this.handleSingleTouchEvents = handleSingleTouchEvents;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			anchor(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			anchor(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				move(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			readPoint(event, -1);
			release();
			break;
		}
		return dragged != null;
	}

	/** Starts or restarts the gesture from the fingers that stay down (all but skipIndex). */
	private void anchor(MotionEvent event, int skipIndex) {
		int fingers = readPoint(event, skipIndex);
		if (fingers < (handleSingleTouchEvents ? 1 : 2)) {
			release();
			return;
		}
		if (dragged == null) {
			T picked = canvas.getDraggableObjectAtPoint(point);
			if (picked == null) {
				return;
			}
			dragged = picked;
			canvas.selectObject(dragged, point);
		}
		canvas.getPositionAndScale(dragged, start);
		startX = point.x;
		startY = point.y;
		startDistance = lastDistance;
		startFingerAngle = lastFingerAngle;
		pinch = fingers >= 2 && startDistance >= MIN_PINCH_DISTANCE;
	}

	private void move(MotionEvent event) {
		readPoint(event, -1);
		float ratio = 1f;
		float turn = 0f;
		if (pinch) {
			if (start.updateScale) {
				ratio = lastDistance / startDistance;
			}
			if (start.updateAngle) {
				turn = lastFingerAngle - startFingerAngle;
			}
		}
		// The object's centre keeps its place relative to the fingers: its offset from the
		// starting touch point is turned and stretched like the fingers were.
		float dx = (start.xOff - startX) * ratio;
		float dy = (start.yOff - startY) * ratio;
		float cos = (float) Math.cos(turn);
		float sin = (float) Math.sin(turn);
		current.set(point.x + dx * cos - dy * sin, point.y + dx * sin + dy * cos, start.updateScale,
				start.scale * ratio, false, 1f, 1f, start.updateAngle, start.angle + turn);
		canvas.setPositionAndScale(dragged, current, point);
	}

	private void release() {
		if (dragged != null) {
			dragged = null;
			canvas.selectObject(null, point);
		}
	}

	/**
	 * Reads the touch point from the first two fingers that are not skipIndex, and their distance
	 * and angle; returns how many fingers count.
	 */
	private int readPoint(MotionEvent event, int skipIndex) {
		int first = -1, second = -1, fingers = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex) {
				continue;
			}
			fingers++;
			if (first < 0) {
				first = i;
			} else if (second < 0) {
				second = i;
			}
		}
		if (first < 0) {
			return 0;
		}
		if (second < 0) {
			point.x = event.getX(first);
			point.y = event.getY(first);
			lastDistance = 0f;
			lastFingerAngle = 0f;
		} else {
			float x0 = event.getX(first), y0 = event.getY(first);
			float x1 = event.getX(second), y1 = event.getY(second);
			point.x = (x0 + x1) / 2f;
			point.y = (y0 + y1) / 2f;
			lastDistance = (float) Math.hypot(x1 - x0, y1 - y0);
			lastFingerAngle = (float) Math.atan2(y1 - y0, x1 - x0);
		}
		return fingers;
	}
}
