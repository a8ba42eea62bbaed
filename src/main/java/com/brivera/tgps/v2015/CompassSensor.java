/*
 * Turns accelerometer and magnetometer readings into a compass heading. The constructor registers
 * this object for both sensors when the device has both. Each event stores the newest reading of
 * its kind. Once both kinds have arrived, every event recomputes the azimuth into the static
 * azimuthInDegress, in the range 0 to 360 degrees. GpsActivity.ActiveActivity is notified through
 * onCompassUpdate at most once per half second of sensor time, and Done stops the updates.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassSensor implements SensorEventListener
{
    /**
     * Static, so one heading is shared by all instances. Done sets it to -1, which lies outside
     * the 0 to 360 range that onSensorChanged writes.
     */
    public static float azimuthInDegress = 0;
    Context context;

    /**
     * Latest reading of each sensor. Both must be non-null before a heading is computed, so no
     * heading appears until each sensor has reported once.
     */
    float[] mGravity = null;
    float[] mGeomagnetic = null;
    private SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	
    /**
     * Same two-sensor test the constructor uses to decide whether to register. A false result
     * means a CompassSensor would never update the heading.
     */
    static public boolean HasCompass(Context c)
    {
	    SensorManager sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
	    Sensor _accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    Sensor _magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    	return (_accelerometer!=null && _magnetometer!=null);
    }
    public CompassSensor(Context c)
    {
    	context = c;

        mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Registers only when both sensors exist, because the heading needs readings from both.
        if(this.accelerometer!=null && this.magnetometer!=null)
        {
	        mSensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_UI);
	        mSensorManager.registerListener(this, magnetometer,SensorManager.SENSOR_DELAY_NORMAL);
    	}
    }
    public void Done()
    {
    	azimuthInDegress = -1;
        mSensorManager.unregisterListener(this);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sensor timestamp, in nanoseconds, of the last notification. It is static, so every instance
     * shares one throttle.
     */
    public static long Prev=0;
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // When getRotationMatrix returns false, nothing is updated and the previous heading
            // stays.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // at this point, orientation contains the azimuth(direction), pitch and roll values.
                float azimuth = orientation[0]; // azimuth
                // Example: an orientation[0] of -PI/2 gives -90 degrees, which the check below
                // turns into 270.
                azimuthInDegress = (float) (Math.toDegrees(azimuth));
                if (azimuthInDegress < 0.0f) {
                    azimuthInDegress += 360.0f;
                }
                if(event.timestamp - Prev >= 500000000)	//500ms (2 messages/second)
                {
                	Prev = event.timestamp;
	                // The heading is stored on every event; only this callback is throttled.
	                if(GpsActivity.ActiveActivity != null)
	                {
	                	GpsActivity.ActiveActivity.onCompassUpdate();
	                }
                }
            }
        }
    }
}
