package com.norvelin.skysafari;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device orientation from the accelerometer, the magnetometer and the rotation-vector sensors.
 * The matrices are 3x3 row-major rotation matrices as SensorManager gives them: row 0 is east,
 * row 1 north and row 2 up, each in device coordinates. North is turned from magnetic to true
 * north by the magnetic declination. Each gravity sample goes to the activity's gravityChanged,
 * each orientation sample to updateForCompass (and, in sky-box mode, updateForGyros).
 */
public class SensorFusion implements SensorEventListener {
    /** Weight of a new accelerometer or magnetometer sample in the smoothed value. */
    private static final float SMOOTHING = 0.15f;
    /** A rotation-vector matrix older than this is no longer used. */
    private static final long ROTATION_SENSOR_TIMEOUT_MILLIS = 1000;

    boolean accelerometersInitialized;
    boolean hasRotationSensor;
    boolean hasGyroscope;
    float[] rotationSensorMatrix = new float[9];
    float[] smoothedAccMagSensorMatrix = new float[9];
    float[] gameRotationSensorMatrix = new float[9];

    private final SkySafariActivity skySafari;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final Sensor rotationSensor;
    private final Sensor gameRotationSensor;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean magnetometerInitialized;
    private long lastRotationSensorMillis;
    private float magneticDeclination;

    public SensorFusion(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
        sensorManager = (SensorManager) skySafari.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gameRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        hasRotationSensor = rotationSensor != null;
        hasGyroscope = gameRotationSensor != null;
        for (int i = 0; i < 9; i += 4) {
            rotationSensorMatrix[i] = smoothedAccMagSensorMatrix[i] = gameRotationSensorMatrix[i] = 1.0f;
        }
    }

    /** delay is a SensorManager rate: SENSOR_DELAY_NORMAL (3) when idle, SENSOR_DELAY_GAME (1) for compass and tracking. */
    public void registerListeners(int delay) {
        unregisterListeners();
        for (Sensor sensor : new Sensor[] { accelerometer, magnetometer, rotationSensor, gameRotationSensor }) {
            if (sensor != null)
                sensorManager.registerListener(this, sensor, delay);
        }
    }

    public void unregisterListeners() {
        sensorManager.unregisterListener(this);
    }

    public void setMagneticDeclination(float radians) {
        magneticDeclination = radians;
    }

    public boolean isRotationSensorMatrixValid() {
        return lastRotationSensorMillis > 0
                && System.currentTimeMillis() - lastRotationSensorMillis < ROTATION_SENSOR_TIMEOUT_MILLIS;
    }

    /** True while the back of the device points below the horizon, e.g. lying face up on a table. */
    public boolean isDeviceFacingDown() {
        return gravity[2] > 0.0f;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            smooth(gravity, event.values, accelerometersInitialized);
            accelerometersInitialized = true;
            skySafari.gravityChanged();
            updateAccMagMatrix();
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(geomagnetic, event.values, magnetometerInitialized);
            magnetometerInitialized = true;
            if (updateAccMagMatrix() && !(hasRotationSensor && isRotationSensorMatrixValid()))
                skySafari.updateForCompass();
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationSensorMatrix, event.values);
            toTrueNorth(rotationSensorMatrix);
            lastRotationSensorMillis = System.currentTimeMillis();
            skySafari.updateForCompass();
        } else if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(gameRotationSensorMatrix, event.values);
            skySafari.updateForGyros();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static void smooth(float[] smoothed, float[] sample, boolean initialized) {
        for (int i = 0; i < 3; i++)
            smoothed[i] = initialized ? smoothed[i] + SMOOTHING * (sample[i] - smoothed[i]) : sample[i];
    }

    private boolean updateAccMagMatrix() {
        if (!accelerometersInitialized || !magnetometerInitialized)
            return false;
        float[] matrix = new float[9];
        if (!SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic))
            return false;
        toTrueNorth(matrix);
        smoothedAccMagSensorMatrix = matrix;
        return true;
    }

    /** Turns the east and north rows about the up axis by the declination (east positive). */
    private void toTrueNorth(float[] m) {
        float c = (float) Math.cos(magneticDeclination), s = (float) Math.sin(magneticDeclination);
        for (int i = 0; i < 3; i++) {
            float east = m[i], north = m[i + 3];
            m[i] = c * east + s * north;
            m[i + 3] = c * north - s * east;
        }
    }

    /** Rotation by angle (radians) about axis, as a 3x3 row-major matrix. */
    public float[] calculateRotationMatrix(float angle, float[] axis) {
        float len = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        float x = axis[0] / len, y = axis[1] / len, z = axis[2] / len;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1.0f - c;
        return new float[] {
                t * x * x + c,     t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c,     t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c };
    }

    /** Product a * b of two 3x3 row-major matrices. */
    public float[] matrixMultiplication(float[] a, float[] b) {
        float[] result = new float[9];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                result[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
        return result;
    }

    public double[] transposeMatrix(double[] m) {
        return new double[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] };
    }
}
