package com.galrinix.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start of the app here, where Robolectric plays the phone: it starts the activity that the
 * manifest names as the launcher, on a phone with a magnetometer, lets its one-second freeze pass,
 * sends each reading of -Dreadings ("x,y,z x,y,z ...") and prints what the main screen shows.
 * Run: mvn -q test -Dtest=Launcher -Dreadings="30,0,40 60,0,80 30,0,40"
 * The tests use its helpers to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	static ActivityController<? extends Activity> controller;

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void addMagnetometer() {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** Starts the launcher activity through the package's launch intent, as the phone does. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		return controller.get();
	}

	/** Starts the app on a phone with a magnetometer and waits out its one-second freeze. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start() throws Exception {
		addMagnetometer();
		Activity screen = launch();
		settle();
		return (T) screen;
	}

	/** Lets the app's worker threads end, then runs what they posted to the main thread. */
	static void settle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getEnclosingClass() == MetalDetector.class)
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void send(float x, float y, float z) {
		SensorManager sensors = sensors();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {x, y, z}).build());
	}

	static void read(float x, float y, float z) throws InterruptedException {
		send(x, y, z);
		settle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static int progress(Activity screen) {
		return ((ProgressBar) screen.findViewById(R.id.fineProgressBar)).getProgress();
	}

	static boolean vibrating() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	static void print(Activity screen, String what) {
		System.out.println(what + ": status \"" + text(screen, R.id.statusText)
				+ "\", deviation " + text(screen, R.id.deviationText)
				+ ", sensitivity " + text(screen, R.id.sensitivityText)
				+ ", progress " + progress(screen)
				+ ", vibrating " + (vibrating() ? "yes" : "no"));
	}

	@Test
	public void run() throws Exception {
		Activity screen = start();
		print(screen, "start");
		for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
			if (reading.isEmpty())
				continue;
			String[] xyz = reading.split(",");
			read(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
			print(screen, reading);
			// Readings come a second apart, so a vibration pulse ends before the next one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}
}
