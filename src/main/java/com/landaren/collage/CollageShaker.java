/*
 * Watches the accelerometer and calls randomRearrange on the given PhotoMix when a shake ends. The
 * constructor looks up the sensor once, and start and stop register and unregister this listener
 * only if a sensor was found. Each reading's squared magnitude is compared with a threshold set
 * from the sensitivity. The rearrange fires when readings drop back below the threshold after
 * reaching it.
 */
package com.landaren.collage;

import com.landaren.collage_base_lib.PhotoMix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CollageShaker implements SensorEventListener {
	private PhotoMix parent = null;
	private float REARRANGE_THRESHOLD;
	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null;
	private boolean accSupport = false;

	// Default sensitivity for shake detection
	private int THRESHOLD = 3;

	CollageShaker(PhotoMix parent) {
		this.parent = parent;
		accSupport = setupSensors();

		updateThreshold(THRESHOLD);
	}

	private void updateThreshold(int value) {
		// Readings are compared as squares, so the threshold is value times g squared. The default
		// 3 gives about 288.5, which is a magnitude near 17 m/s², or 1.73 g.
		REARRANGE_THRESHOLD = value * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;
	}

	private boolean setupSensors() {
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				return false;
			}
		}
		if (mAccelerometer == null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccelerometer == null) {
				return false;
			}
		}
		return true;
	}

	public void start() {
		if (accSupport) {
			// Unregistering first keeps the listener from being registered twice when start is
			// called again.
			stop();
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void stop() {
		if (accSupport) {
			mSensorManager.unregisterListener(this);
		}
	}

	public boolean supportsShaking() {
		return accSupport;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private boolean shaking = false;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		double netForce;

		// The sum of squares over the three axes avoids a square root; at rest it is about 96.2,
		// under the default threshold.
		netForce = event.values[0] * event.values[0];
		netForce += event.values[1] * event.values[1];
		netForce += event.values[2] * event.values[2];

		if (netForce >= REARRANGE_THRESHOLD) {
			shaking = true;
		} else if (shaking) {
			shaking = false;
			parent.randomRearrange();
		}

	}
	public void setSensitivity(int shakeToRearrangeSensitivity) {
		// The sensitivity is offset by 2, so a setting of 1 gives the default threshold of 3.
		updateThreshold(shakeToRearrangeSensitivity+2);
	}
}
