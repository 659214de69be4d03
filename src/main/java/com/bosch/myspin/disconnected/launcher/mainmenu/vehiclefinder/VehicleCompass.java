/*
 * Smooths accelerometer and magnetometer readings and, once an origin and a target location are
 * set, turns them into the angle from the phone's heading to the target, animating an arrow image
 * to match. The owner calls start and stop to register and unregister for sensor events. It calls
 * setLocations to give the compass something to point at and setArrowView to give it a view to
 * turn. Every sensor event updates the shared filter arrays under a lock. The same event then
 * recomputes the bearing and hands it to rotateArrow.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Sensor listener that rotates an arrow towards a target location.
 */
class VehicleCompass implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Location origin;
    private Location target;

    /**
     * Both arrays start at zero, so early readings are pulled towards zero until the filter
     * settles.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    private ImageView arrowView;
    /**
     * lastBearing is the angle the arrow was last animated to; bearing is the newest computed
     * value, in degrees within 0 to 360.
     */
    private float lastBearing;
    private float bearing;

    VehicleCompass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // One call removes both sensor registrations made in start.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Low-pass filter where each sample adds 3%: from zero, a steady 9.81 on gravity[2]
            // gives about 0.29 after the first event.
            final float alpha = 0.97f;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
            }

            float[] rotationMatrix = new float[9];
            // Passed as the inclination-matrix argument of getRotationMatrix; its contents are not
            // read afterwards.
            float[] rotationVector = new float[9];

            boolean rotationAvailable = false;
            if (origin != null && target != null) {
                // getRotationMatrix returns false when the readings give no usable matrix, and
                // then the arrow is left as it was.
                rotationAvailable = SensorManager.getRotationMatrix(rotationMatrix, rotationVector, gravity, geomagnetic);
            }

            if (rotationAvailable) {
                float latitude = (float) origin.getLatitude();
                float longitude = (float) origin.getLongitude();

                float locationBearing = origin.bearingTo(target);

                // Altitude is taken as 0; the declination turns the magnetic azimuth into a
                // true-north heading.
                GeomagneticField field = new GeomagneticField(latitude, longitude, 0, System.currentTimeMillis());
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);
                bearing = (float) Math.toDegrees(orientation[0]) + field.getDeclination();
                bearing -= locationBearing; // compensate the location bearing
                // Example: azimuth 10, declination 2, bearing to target 100 gives -88, normalised
                // to 272.
                bearing = (bearing + 360) % 360;

                rotateArrow();
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void rotateArrow() {
        if (arrowView == null) {
            Log.w("MySpin:VehicleCompass", "arrow view is not set");
            return;
        }
        // Shortest signed turn within -180 to 180: from 350 to 10 this gives (-340 + 540) % 360 -
        // 180 = 20, not -340.
        float delta = ((bearing - lastBearing) % 360 + 540) % 360 - 180;
        // Angles are negated so the arrow turns against the phone's rotation, pivoting on the
        // view's centre.
        RotateAnimation animation = new RotateAnimation(-lastBearing, -(lastBearing + delta),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The stored angle is bearing, not lastBearing plus delta, so it stays within 0 to 360 and
        // equals the animation end modulo 360.
        lastBearing = bearing;

        animation.setDuration(500);
        animation.setRepeatCount(0);
        // Keeps the final rotation on screen after the 500 ms animation ends.
        animation.setFillAfter(true);

        arrowView.startAnimation(animation);
    }

    void setLocations(Location origin, Location target) {
        this.origin = origin;
        this.target = target;
    }

    void setArrowView(ImageView arrow) {
        this.arrowView = arrow;
    }
}
