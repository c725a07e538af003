package com.tordaro.piano;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and keeps a running average of how much the reading changes from
 * one event to the next.
 */
public class JitterSensor implements SensorEventListener {
	/**
	 * Last constructed instance; each new JitterSensor replaces it.
	 */
	public static JitterSensor instance;

	public float averageJitter;

	private float[] lastValues;

	public JitterSensor(Context context) {
		instance = this;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// The first event only seeds lastValues.
		if (lastValues != null) {
			float jitter = 0;
			// Sum of absolute changes on the three axes, e.g. deltas 0.2, -0.1 and 0.3 give 0.6.
			for (int i = 0; i < 3; i++) {
				jitter += Math.abs(event.values[i] - lastValues[i]);
			}
			// Each new change weighs a tenth in the average.
			averageJitter = averageJitter * 0.9f + jitter * 0.1f;
		}
		// Cloned because the framework may reuse the values array for the next event.
		lastValues = event.values.clone();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
