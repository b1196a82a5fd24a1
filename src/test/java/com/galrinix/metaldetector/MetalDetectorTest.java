/*
 * Drives the app under Robolectric through Launcher's helpers: each test stores preferences with
 * set, starts the main screen on a simulated magnetometer, feeds readings and checks the text,
 * progress, vibration, toasts and dialogs it shows. Readings are vectors with round lengths,
 * (30,0,40) is 50 and (60,0,80) is 100, so each expected deviation is the reading's length minus
 * the first reading's length after the freeze. Launcher.controller, RateSensorManager.rate and the
 * MetalDetector statics mSoundIsPlaying and mForceRun are shared static state, so tests reset what
 * they depend on before starting a screen.
 */
package com.galrinix.metaldetector;

import static com.galrinix.metaldetector.Launcher.addMagnetometer;
import static com.galrinix.metaldetector.Launcher.controller;
import static com.galrinix.metaldetector.Launcher.launch;
import static com.galrinix.metaldetector.Launcher.progress;
import static com.galrinix.metaldetector.Launcher.read;
import static com.galrinix.metaldetector.Launcher.send;
import static com.galrinix.metaldetector.Launcher.sensors;
import static com.galrinix.metaldetector.Launcher.settle;
import static com.galrinix.metaldetector.Launcher.start;
import static com.galrinix.metaldetector.Launcher.text;
import static com.galrinix.metaldetector.Launcher.vibrating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test a job of ../shared/JOBS.md, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MetalDetectorTest.RateSensorManager.class)
public class MetalDetectorTest {
	/**
	 * A URI registered with ShadowMediaPlayer as a playable 500 ms clip in the tests that need
	 * one.
	 */
	private static final Uri SOUND = Uri.parse("file:///sdcard/ping.ogg");

	/** Records the rate at which the app listens, which Robolectric's sensor manager drops. */
	@Implements(SensorManager.class)
	public static class RateSensorManager extends ShadowSensorManager {
		/**
		 * Static so the last requested rate can still be read after the screen that registered it
		 * is gone.
		 */
		static int rate;

		/**
		 * Records the rate, then delegates so the listener is still registered and receives
		 * sendSensorEventToListeners events.
		 */
		@Implementation
		@Override
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			RateSensorManager.rate = rate;
			return super.registerListener(listener, sensor, rate);
		}
	}

	/**
	 * Takes only Boolean or String values; anything else fails the String cast. commit writes
	 * synchronously, so the value is stored before the next screen starts.
	 */
	private static void set(String key, Object value) {
		android.content.SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** Picks the toolbar's menu item with that title, as a tap on it does. */
	private static void pick(Activity screen, int toolbar, String title) {
		// Runs pending main-thread work first, so any menu setup posted there has run before the
		// menu is searched.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) screen.findViewById(toolbar)).getMenu();
		// Every item with a matching title is performed; if none matches, nothing happens and the
		// test carries on.
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
	}

	/**
	 * Only a key-down event is sent; the tests rely on that alone triggering the action.
	 */
	private static void press(Activity screen, int keyCode) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Uses launch and settle apart instead of start, so the screen can be checked before its
	 * one-second freeze passes.
	 */
	@Test
	public void startShowsTheMainScreenAndDetectsAfterASecond() throws Exception {
		addMagnetometer();
		Activity screen = launch();
		assertEquals(MetalDetector.class, screen.getClass());
		assertEquals("scanning...", text(screen, R.id.statusText));
		// Before any reading the deviation shows four decimals; after the first reading it shows
		// one.
		assertEquals("0.0000", text(screen, R.id.deviationText));
		assertEquals("20.0", text(screen, R.id.sensitivityText));
		assertEquals(0, progress(screen));
		settle();
		// The first reading after the freeze becomes the baseline, so its deviation is 0.0.
		read(30, 0, 40);
		assertEquals("0.0", text(screen, R.id.deviationText));
	}

	/**
	 * Vibration is turned off so the vibrator state plays no part here.
	 */
	@Test
	public void detectAlarmsOnlyAboveTheSensitivity() throws Exception {
		set("doVibrate", false);
		Activity screen = start();
		read(30, 0, 40);
		read(36, 0, 48);
		// Length 60 against the baseline 50 gives 10.0; with sensitivity 20 the bar is at 50, half
		// way.
		assertEquals("10.0", text(screen, R.id.deviationText));
		assertEquals(50, progress(screen));
		read(42, 0, 56);
		assertEquals("20.0", text(screen, R.id.deviationText));
		// A deviation of 20.0, equal to the sensitivity, still reads scanning, so the alarm needs
		// a deviation strictly above it.
		assertEquals("scanning...", text(screen, R.id.statusText));
		read(60, 0, 80);
		assertEquals("50.0", text(screen, R.id.deviationText));
		assertEquals("detected!", text(screen, R.id.statusText));
		// Deviation 50 against sensitivity 20 would be 250 percent; the bar stops at 100.
		assertEquals(100, progress(screen));
		read(30, 0, 40);
		assertEquals("scanning...", text(screen, R.id.statusText));
	}

	@Test
	public void alarmVibratesAndPlaysAPlayableSound() throws Exception {
		// broken.ogg is set to fail with an IOException, so the screen shows the toast and carries
		// on without sound.
		ShadowMediaPlayer.addException(DataSource.toDataSource("file:///sdcard/broken.ogg"), new IOException());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND.toString()), new ShadowMediaPlayer.MediaInfo(500, 0));
		set("doSound", true);
		set("soundURI", "file:///sdcard/broken.ogg");
		MetalDetector screen = start();
		assertEquals("Please use a valid sound file. Disabling sound...", ShadowToast.getTextOfLatestToast());
		read(30, 0, 40);
		read(60, 0, 80);
		assertTrue(vibrating());
		assertFalse(screen.mMediaPlayer.isPlaying());

		// Lets the vibration pulse end before the screen is destroyed and a second one started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.pause().stop().destroy();
		set("doVibrate", false);
		set("soundURI", SOUND.toString());
		// Cleared so the first screen's value of this static cannot hold back the second screen's
		// sound.
		MetalDetector.mSoundIsPlaying = false;
		screen = start();
		read(30, 0, 40);
		// send without settle, then up to 200 checks 10 ms apart (2 s), so playback is seen while
		// it runs, before settle waits for the app's threads.
		send(60, 0, 80);
		for (int i = 0; i < 200 && !screen.mMediaPlayer.isPlaying(); i++)
			Thread.sleep(10);
		assertTrue(screen.mMediaPlayer.isPlaying());
		settle();
		assertFalse(vibrating());
	}

	@Test
	public void calibrateTakesTheCurrentReadingAsTheBaseline() throws Exception {
		set("doVibrate", false);
		Activity screen = start();
		read(30, 0, 40);
		read(60, 0, 80);
		// After 50 to 100 the deviation is 50; Calibrate makes the current length 100 the new
		// baseline, so the next 100 reads 0.0.
		pick(screen, R.id.my_toolbar, "Calibrate / Zero");
		assertEquals("0.0000", text(screen, R.id.deviationText));
		assertEquals("scanning...", text(screen, R.id.statusText));
		assertEquals("Calibrated.", ShadowToast.getTextOfLatestToast());
		read(60, 0, 80);
		assertEquals("0.0", text(screen, R.id.deviationText));
		read(30, 0, 40);
		// The D-pad centre key calibrates the same way, here onto length 50.
		press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("0.0000", text(screen, R.id.deviationText));
		read(30, 0, 40);
		assertEquals("0.0", text(screen, R.id.deviationText));
	}

	@Test
	public void settingsAreReloadedAndTakeEffect() throws Exception {
		Activity screen = start();
		// The screen listens at the fastest rate until the settings change it.
		assertEquals(SensorManager.SENSOR_DELAY_FASTEST, RateSensorManager.rate);
		pick(screen, R.id.my_toolbar, "Settings");
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Pauses and stops the main screen as leaving it for the settings screen would.
		controller.pause().stop();
		PreferenceActivity settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		for (String key : new String[] {"soundURI", "doVibrate", "doSound"})
			assertEquals(key, settings.findPreference(key).getKey());
		((ListPreference) settings.findPreference("sensitivity")).setValue("5");
		((ListPreference) settings.findPreference("priority")).setValue("-1");
		((ListPreference) settings.findPreference("orientation")).setValue("1");
		((EditTextPreference) settings.findPreference("positiveText")).setText("metal!");
		((EditTextPreference) settings.findPreference("negativeText")).setText("quiet");
		((CheckBoxPreference) settings.findPreference("stealthMode")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("keepAwake")).setChecked(true);
		settings.finish();
		// A cancelled result still leads to the "Settings saved." toast, so the settings are
		// reloaded whatever the result code.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		assertEquals(SensorManager.SENSOR_DELAY_NORMAL, RateSensorManager.rate);
		// Sensitivity 5 makes the step from 50 to 60, a deviation of 10, enough for the positive
		// text.
		settle();
		assertEquals("5.0", text(screen, R.id.sensitivityText));
		assertEquals("quiet", text(screen, R.id.statusText));
		read(30, 0, 40);
		read(36, 0, 48);
		assertEquals("metal!", text(screen, R.id.statusText));

		// Stealth mode and keep awake are read when the screen is created.
		assertTrue(((MetalDetector) screen).mActBar.isShowing());
		// The screen is rebuilt here so stealth mode and keep awake apply.
		controller.pause().stop().destroy();
		MetalDetector again = start();
		assertFalse(again.mActBar.isShowing());
		// In stealth mode the action bar starts hidden and a tap on the main layout shows it.
		again.findViewById(R.id.RelativeLayoutMain).performClick();
		assertTrue(again.mActBar.isShowing());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		// Destroying the screen releases the wake lock it took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void helpShowsEachSectionAndReturnsToTheList() throws Exception {
		Activity screen = start();
		pick(screen, R.id.my_toolbar, "Help / About");
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		MetalDetectorHelp help = Robolectric.buildActivity(MetalDetectorHelp.class, intent).setup().get();
		ListView list = (ListView) help.findViewById(R.id.helpListView);
		String[] sections = {"Quick intro", "Tips", "Recent changes", "Other"};
		for (int i = 0; i < sections.length; i++)
			assertEquals(sections[i], list.getAdapter().getItem(i));
		assertTrue(text(help, R.id.feedMeText).length() > 0);
		View helpText = help.findViewById(R.id.helpTextView);
		// The detail text stays hidden until a section is picked.
		assertEquals(View.GONE, helpText.getVisibility());

		shadowOf(list).performItemClick(1);
		assertEquals("Tips", help.myActBar.getSubtitle());
		assertEquals(View.VISIBLE, helpText.getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.homeHeadLayout).getVisibility());
		assertTrue(text(help, R.id.helpTextView).startsWith("- Calibrate again"));
		// Back from a section returns to the list without finishing the activity.
		press(help, KeyEvent.KEYCODE_BACK);
		assertFalse(help.isFinishing());
		assertEquals(View.GONE, helpText.getVisibility());
		assertEquals(null, help.myActBar.getSubtitle());

		shadowOf(list).performItemClick(3);
		assertEquals("Airspeed velocity/unladen swallow", help.myActBar.getSubtitle());
		// Home also returns to the list, so the next back press finishes the activity.
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, help.findViewById(R.id.homeHeadLayout).getVisibility());
		press(help, KeyEvent.KEYCODE_BACK);
		assertTrue(help.isFinishing());

		// A fresh instance checks that Done on the help toolbar finishes it too.
		help = Robolectric.buildActivity(MetalDetectorHelp.class, intent).setup().get();
		pick(help, R.id.helpToolbar, "Done");
		assertTrue(help.isFinishing());
	}

	@Test
	public void exitAndBackStopListeningReleaseTheSoundAndClose() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND.toString()), new ShadowMediaPlayer.MediaInfo(500, 0));
		set("doSound", true);
		set("soundURI", SOUND.toString());
		MetalDetector screen = start();
		// One listener while running; Exit and back both leave none, and Exit also takes the media
		// player to END.
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		pick(screen, R.id.my_toolbar, "Exit");
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.mMediaPlayer).getState());

		screen = start();
		press(screen, KeyEvent.KEYCODE_BACK);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
	}

	@Test
	public void noMagnetometerOffersExitAndTryAnyway() throws Exception {
		// No magnetometer is added and the static force flag is cleared, so each launch here
		// starts without the sensor.
		MetalDetector.mForceRun = false;
		Activity screen = launch();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertEquals("Sensor not found!", title.getText().toString());
		// The positive button exits.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(screen.isFinishing());

		screen = launch();
		settle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button dismisses the dialog and keeps the screen running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertFalse(screen.isFinishing());
		launch();
		settle();
		// Three launches show two dialogs: after the negative choice a later launch no longer
		// asks.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void pauseStopsListeningAndResumeTakesANewBaseline() throws Exception {
		set("doVibrate", false);
		Activity screen = start();
		read(30, 0, 40);
		read(36, 0, 48);
		controller.pause();
		// Pausing removes the listener; resuming registers one again.
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		send(60, 0, 80);
		// The reading sent right after resume is not yet shown, so the old 10.0 stays.
		assertEquals("10.0", text(screen, R.id.deviationText));
		settle();
		// After settle the deviation is reset, and the next length-100 reading becomes the new
		// baseline at 0.0.
		assertEquals("0.0000", text(screen, R.id.deviationText));
		read(60, 0, 80);
		assertEquals("0.0", text(screen, R.id.deviationText));
	}
}
