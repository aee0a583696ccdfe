/*
 * Adds drag, pinch-scale and rotate gestures to the collage canvas by acting as the object canvas
 * of a MultiTouchController over Photo2 items. Touch events go to the controller when multitouch
 * is enabled, and always to the base canvas handler as well. The controller asks for the photo
 * under the finger and reads its position, scale and angle. It then writes back new values, which
 * are applied unless the photo is blocked.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class LienzoMultitouch extends LienzoCanvas implements MultiTouchObjectCanvas<Photo2> {
	private MultiTouchController<Photo2> multiTouchController = null;

	public LienzoMultitouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.multiTouchController = new MultiTouchController<Photo2>(this, true);
	}
	
	public LienzoMultitouch(Context context) {
	    this(context, null);
	}

	public LienzoMultitouch(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (isMultitouchEnabled()) {
			multiTouchController.onTouchEvent(event);
		}
		
		// Use the default
		return super.onTouch(null, event);
	}

	/**
	 * Scans every photo and keeps the last one that contains the point, which is the topmost when
	 * photos are drawn in list order. Both selection fields are cleared first, so a miss returns
	 * null. The scan holds the list's lock so the list can't change meanwhile.
	 */
	@Override
	public Photo2 getDraggableObjectAtPoint(PointInfo aTouchPoint) {
		currentPhoto = lastCurrentPhoto = null;
		synchronized (getPhotos()) {
			for (Photo2 photo : getPhotos()) {
				if (photo.containsPoint((int)aTouchPoint.getX(), (int)aTouchPoint.getY())) {
					currentPhoto = lastCurrentPhoto = photo;
				}
			}
		}
		return currentPhoto;
	}

	/**
	 * Reports rotation in radians and puts the photo's single uniform scale into all three scale
	 * slots.
	 */
	@Override
	public void getPositionAndScale(Photo2 aObject, PositionAndScale objPosAndScaleOut) {
		float angle = (float) Math.toRadians(aObject.getRotation());
		objPosAndScaleOut.set(aObject.getPosition().x, aObject.getPosition().y, true, aObject.getScale(),
				false, aObject.getScale(), aObject.getScale(), true, angle);
	}

	/**
	 * Returns true even for a blocked photo, which is left unchanged; the angle is converted back
	 * to degrees before it is stored.
	 */
	@Override
	public boolean setPositionAndScale(Photo2 aObject, PositionAndScale newObjPosAndScale, PointInfo aTouchPoint) {
		if (!aObject.isBlocked()) {
			aObject.setPosition((int)newObjPosAndScale.getXOff(), (int)newObjPosAndScale.getYOff());
			aObject.setRotation((float) Math.toDegrees(newObjPosAndScale.getAngle()));
			aObject.setScale(newObjPosAndScale.getScale());
			aObject.updateAll();	    
			refresh();
		}
		return true;
	}

	/**
	 * Only deselection is handled: on null the current photo is kept as the last one and then
	 * cleared.
	 */
	@Override
	public void selectObject(Photo2 photo, PointInfo aTouchPoint) {
		if ( photo == null ) {
			lastCurrentPhoto = currentPhoto;
			currentPhoto = null;
		}
	}
	
	public float aspectRatio() {
		return (float)getWidth() / (float)getHeight();		 
	}
}
