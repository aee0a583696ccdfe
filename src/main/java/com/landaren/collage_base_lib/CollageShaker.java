/*
 * Listens to the accelerometer and asks the PhotoMix parent to rearrange randomly each time a
 * shake ends. The constructor looks up the sensor once and records whether it exists, and start
 * and stop register or unregister the listener only if it does. Each reading's squared magnitude
 * is compared with a threshold of level times g squared. The shaking flag turns one run of strong
 * readings into a single rearrange.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * <h1>Shake Detector</h1>
 * <p>Handle sensor, check for shaking actions</p>
 * <p>Magic numbers!</p>
 */
public class CollageShaker implements SensorEventListener{

    private PhotoMix parent = null;

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private boolean accSupport = false;
    private float REARRANGE_THRESHOLD;
    /**
     * Default sensitivity level; 3 gives a threshold of about 3 x 9.81² ≈ 288.5 (m/s²)², that is,
     * an acceleration magnitude of about 17 m/s².
     */
    private int THRESHOLD = 3;
    private boolean shaking = false;

    CollageShaker(PhotoMix parent){
        this.parent = parent;
        accSupport = setupSensors();
        updateThreshold(THRESHOLD);
    }

    private void updateThreshold(int sens){
        // The threshold is kept squared so it can be compared with a squared magnitude without
        // taking a square root.
        REARRANGE_THRESHOLD = sens*SensorManager.GRAVITY_EARTH*SensorManager.GRAVITY_EARTH;

    }
    /**
     * Check the device for sensors support
     * @return true if needed sensors are supported, false otherwise
     */
    private boolean setupSensors(){

        // A missing service or sensor, or an exception while asking for it, returns false and
        // leaves the shaker inactive.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                return false;
            }
        }

        if (mAccelerometer == null) {
            try{
                mAccelerometer = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            catch(Exception e){
                return false;
            }

            if (mAccelerometer == null) {
                return false;
            }
        }

        return true;
    }

    public void start(){

        if(accSupport){
            // Unregistering first keeps repeated start calls from leaving the listener registered
            // more than once.
            stop();
            mSensorManager.registerListener(CollageShaker.this, mAccelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop(){

        if(accSupport){
            mSensorManager.unregisterListener(CollageShaker.this);
        }
    }

    public boolean supportsShaking(){

        return accSupport;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Squared magnitude of the acceleration vector, gravity included; at rest it is about
            // g², below any threshold from level 2 up.
            double acceleration = (double) (event.values[0] * event.values[0]) +
                    event.values[1] * event.values[1] +
                    event.values[2] * event.values[2];

            if(acceleration >= REARRANGE_THRESHOLD){
                shaking = true;
            }
            else{
                // rearrange once the shake has ended
                if(shaking){
                    shaking = false;
                    parent.randomRearrange();
                }
            }
        }
    }

    public void setSensitivity(int sens) {

        // Level s maps to threshold factor s + 2, so level 0 means 2 g² and level 1 means 3 g².
        updateThreshold(sens + 2);
    }

}
