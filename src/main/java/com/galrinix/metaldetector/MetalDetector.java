/*
 * Turns the legacy magnetic-field sensor into a metal detector. Each reading's vector magnitude is
 * compared with a stored baseline, and when the difference exceeds the sensitivity setting the
 * status text flips and optional vibration and sound play. Readings flow from mSensorListener into
 * updateDisplay, which calls onAlarmStateChange and tripAlarm. tripAlarm spawns short worker
 * threads that report back through generalHandler, so their busy flags are cleared there. onCreate
 * freezes detection for one second, onResume registers the listener and prepares sound, and
 * onPause unregisters and releases the player; most settings and state are static, so they outlive
 * a single activity instance.
 */
package com.galrinix.metaldetector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class MetalDetector extends AppCompatActivity {
	/**
	 * Detection state, and updateDisplay only acts in STATE_ACTIVE. FROZEN covers the one-second
	 * settling pause started by RunConfigChangeThread, and onPause sets INACTIVE.
	 */
	private static final int STATE_NONE		= -1;
	private static final int STATE_INACTIVE	= 0;
	private static final int STATE_ACTIVE	= 1;
	private static final int STATE_FROZEN	= 2;

	private static final int ACTIVITY_PREFERENCES = 1;
	private static final int ACTIVITY_HELP = 2;
	
	/**
	 * Ids only need to be distinct. The visible order follows the add calls in
	 * onCreateOptionsMenu, since every item is added with order 0.
	 */
	private static final int MENU_PREFERENCES	= Menu.FIRST;
	private static final int MENU_HELP			= Menu.FIRST + 1;
	private static final int MENU_EXIT			= Menu.FIRST + 8;
	private static final int MENU_ZERO			= Menu.FIRST + 9;

	/**
	 * Message codes posted to generalHandler by the worker threads; they only need to differ from
	 * one another.
	 */
	protected static final int UNFREEZE = 97;
	protected static final int SOUND_DONE = 98;
	protected static final int VIBRATE_DONE = 99;

	public static final String PREFS_FILE = "MetalDetectorPreferences";
	protected static Uri mSetSoundURI;
	
	private SensorManager mSensorManager;
	private Vibrator mVibratorManager;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	protected MediaPlayer mMediaPlayer;

	private static Context mMyContext;
	private static String mSetSoundString;

	protected static int mSoundDuration;
	/**
	 * Static, so the state survives activity recreation. RunConfigChangeThread relies on it to
	 * avoid starting a second unfreeze thread while one is pending.
	 */
	private static int mCurState = STATE_NONE;
	
    private static final int mOverallProgressBarScale = 100;

	protected static boolean mSoundIsReady = false;
	protected static boolean mSoundIsPlaying = false;
	protected static boolean mIsAlarming = false;
	
	protected static Thread mVibrateThread;
	protected static Thread mSoundThread;

    /**
     * Baseline magnitude. The value 0 marks it as not yet calibrated, and updateDisplay adopts the
     * next reading as the baseline whenever it sees 0.
     */
    private static float mSetCalibration = 0;
    private static int mSetSensitivity = 10;
    /**
     * Float copy of mSetSensitivity, used both as the alarm threshold and as the full-scale value
     * of the progress bar.
     */
    private static float mSetSensitivityFloat = 10;
    private static int mSetPriority = 0;
    private static boolean mSetDoVibrate = true;
    private static boolean mSetDoSound = false;
    private static boolean mSetStealth = false;
    private static boolean mSetKeepAwake = false;
    private static String mSetPositiveText = "loading...";
    private static String mSetNegativeText = "loading...";

    public static int mSetOrientation = 0;

    public ActionBar mActBar;
	
    public static boolean mCanRun = true;
    public static boolean mForceRun = false;
	
	/**
	 * UNFREEZE clears the baseline before reactivating, so the first reading after the pause
	 * becomes the new baseline. SOUND_DONE and VIBRATE_DONE clear the busy flags that let
	 * tripAlarm start another round.
	 */
	protected Handler generalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UNFREEZE:
					setCalibration(0);
					mCurState = STATE_ACTIVE;
					onAlarmStateChange(false);
				break;
			case SOUND_DONE:
				setSoundDone();
			break;
				case VIBRATE_DONE:
					setVibrateDone();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private boolean mVibrateState = false; //used to avoid starting the vibrate thread multiple times
	
	private static Toast mCalibrateToast;

    /**
     * Euclidean length sqrt(x²+y²+z²); for (30, 40, 0) it returns 50.
     */
    public static float matrixLength(float x, float y, float z)
    {
        return Matrix.length(x, y, z);
    }

    /**
     * Scales the vector to unit length, so (30, 40, 0) becomes (0.6, 0.8, 0). A zero vector gives
     * 0/0, which is NaN in float arithmetic.
     */
    public static float[] matrixNormalize(float x, float y, float z) {
        float theLength = matrixLength(x, y, z);
        return new float[] {
                x / theLength,
                y / theLength,
                z / theLength,
        };
    }
	
	/**
	 * Latest sensor components and their magnitude. mSensorListener writes them, and they are read
	 * when calibrating from the menu or the center key.
	 */
	private float mMagX = 0, mMagY = 0, mMagZ = 0, mMagLen = 0;

	public TextView mDeviationTextView;
	public TextView mSensitivityTextView;

	public TextView mStatusTextView;

    public ProgressBar fineProgressBar;
	
	// onCreate()
	//	This is called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base context is kept statically for MediaPlayer.setDataSource in initSound.
		mMyContext = this.getBaseContext();
		// Preferences must be loaded before the setup below, because orientation, stealth mode and
		// keep-awake are read from them in this method.
		loadPreferences();

		setContentView(R.layout.main);

	    ApplyOrientationSettings();
		
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		
		mActBar = getSupportActionBar();

		if (mSetStealth) {
            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutMain);
            mainLayout.setClickable(true);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                //toggles the action bar when the main layout is tapped
                @Override  public void onClick(View v) {
					if (mActBar.isShowing()) {
						mActBar.hide();
					} else {
						mActBar.show();
					}
                }
            });
			mActBar.setTitle("");
			mActBar.hide();
		}
		
		// Starts the one-second freeze. The UNFREEZE message is handled only after onCreate
		// returns, so the views found below already exist when the handler calls setCalibration.
		RunConfigChangeThread();

		mStatusTextView = (TextView) findViewById(R.id.statusText);
		mDeviationTextView = (TextView) findViewById(R.id.deviationText);
		mSensitivityTextView = (TextView) findViewById(R.id.sensitivityText);

        fineProgressBar = (ProgressBar) findViewById(R.id.fineProgressBar);
        fineProgressBar.setIndeterminate(false);
        fineProgressBar.setMax(mOverallProgressBarScale);
		fineProgressBar.setProgress(0);
        fineProgressBar.setSecondaryProgress(0);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mVibratorManager = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// check for compatibility
		List<Sensor> sensListMag = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		// Without a magnetic sensor the user must choose. "Try anyway" sets the static mForceRun,
		// so the dialog is skipped on later creations in the same process, and
		// setCancelable(false) prevents dismissing it without a choice.
		if (sensListMag.isEmpty() && !mForceRun)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MDAlerts);
			builder.setTitle("Sensor not found!")
			.setMessage("Unfortunately, your device doesn't appear to have a dedicated " +
					"compass in it or it isn't functioning properly.\r\n\r\n" +
					"This app only works on devices that have a built-in compass (i.e., not just GPS). "
					+ "Sorry :(")
			.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				  MetalDetector.this.finish();
				}
			})
			.setNegativeButton("Try anyway", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mForceRun = true;
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}

        // Must follow the findViewById calls, since setCalibration and onAlarmStateChange write to
        // those views.
        setCalibration(0);
        onAlarmStateChange(false);

        // Keep-awake is read only here, so a change takes effect on the next creation; onDestroy
        // releases the lock.
        if (mSetKeepAwake) {
		 mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 mWakeLock = mPowerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "MetalDetector");
		 mWakeLock.acquire();
        }

	}

    /**
     * Maps the stored setting to a requested orientation: 1 portrait, 2 landscape, 3
     * sensor-driven. A value of 0, or any other value, leaves it unspecified.
     */
    public void ApplyOrientationSettings() {
        int theOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        //lock orientation
        switch (mSetOrientation) {
            case 1:
                //portrait
                theOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                //landscape
                theOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 3:
                //sensor
                theOrient = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
        }
        this.setRequestedOrientation(theOrient);
    }

    public void SetTaskbarVisibility(boolean what) {
        if (what) {
            mActBar.show();
        } else {
            mActBar.hide();
        }
    }

	// RunConfigChangeThread()
	// Temporarily freezes detection and re-enables it after one second.
    public void RunConfigChangeThread() {
    	// The guard stops repeated calls, such as onCreate followed by onResume, from stacking
    	// threads. While frozen, a second call does nothing, and the pending thread still
    	// unfreezes after one second.
    	if (mCurState!= STATE_FROZEN) {
    		mCurState = STATE_FROZEN;
                final Thread configChangeThread = new Thread() {
                public void run() {
                        try {
                                sleep(1000);
                        } catch (InterruptedException ie) {}
                        // The worker posts to generalHandler instead of touching views itself,
                        // because the UNFREEZE handling updates the UI.
                        Message msg = new Message();
                        msg.what = UNFREEZE;
                        generalHandler.sendMessage(msg);
                }
        };
        configChangeThread.start();
    	}
    }

    @Override
    protected void onDestroy() {
    	if (mWakeLock != null)
    		mWakeLock.release();
    	super.onDestroy();
    }
    
	@Override  
	protected void onResume() {
		super.onResume();
		// The listener is registered first, but readings are ignored until the freeze ends,
		// because updateDisplay checks for STATE_ACTIVE.
		registerListener();
		RunConfigChangeThread();
		// Clears the baseline directly without resetting the views; the views are reset when
		// UNFREEZE calls setCalibration(0).
		mSetCalibration = 0;
		initSound();
		if (mCurState != STATE_FROZEN)
			mCurState = STATE_ACTIVE;
	}
	
	@Override  
	protected void onPause() {
		super.onPause();
		// Unregistering also resets the baseline, so the detector recalibrates when the activity
		// returns.
		unregisterListener();
		destroySound();
		mCurState = STATE_INACTIVE;
		savePreferences();
	}

    @Override
    protected void onStop() {
        super.onStop();
        savePreferences();
    }
	
	// onCreateOptionsMenu()
	//	Builds the options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Calibrate is the only item offered for the action bar when space allows; the others are
		// added without an action flag and go to the overflow menu.
		MenuItem mZero = menu.add(0, MENU_ZERO, 0, "Calibrate / Zero");
		mZero.setIcon(R.drawable.ic_developer_mode_white_48dp);
		MenuItemCompat.setShowAsAction(mZero,MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_PREFERENCES, 0, "Settings").setIcon(R.drawable.ic_settings_white_48dp);
        menu.add(0, MENU_HELP, 0, "Help / About").setIcon(R.drawable.ic_help_white_48dp);
        menu.add(0, MENU_EXIT, 0, "Exit").setIcon(R.drawable.ic_cancel_white_48dp);
		return result;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                Intent i = new Intent(this, Preferences.class);
                startActivityForResult(i, ACTIVITY_PREFERENCES);
            break;
            case MENU_EXIT:
                cleanUp();
            break;
            case MENU_ZERO:
                // Uses the most recent magnitude as the new baseline. If no reading has arrived
                // yet, that value is 0, which updateDisplay treats as uncalibrated and replaces
                // with the next reading.
                showCalibrateToast();
                setCalibration(mMagLen);
            break;
            case MENU_HELP:
                Intent intent = new Intent(this, MetalDetectorHelp.class);
                startActivityForResult(intent, ACTIVITY_HELP);
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

	// onActivityResult()
	//	Reloads the settings when the preferences activity finishes.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from Preferences reloads settings. This activity was paused while
		// Preferences was open, so the following onResume re-registers with the new priority and
		// rebuilds the sound. Stealth mode and keep-awake are read only in onCreate.
		switch (requestCode) {  
			case ACTIVITY_PREFERENCES:
				loadPreferences();
                ApplyOrientationSettings();
				Toast mToast = Toast.makeText(this, "Settings saved.", Toast.LENGTH_SHORT);
				mToast.show();
			break;
		}
	}

    /**
     * Cancelling the previous toast keeps repeated calibrations from queueing a backlog of toasts.
     */
    protected void showCalibrateToast() {
        if (mCalibrateToast != null)
            mCalibrateToast.cancel();
        mCalibrateToast = Toast.makeText(this, "Calibrated.", Toast.LENGTH_SHORT);
        mCalibrateToast.show();
    }
 
	// loadPreferences()
	//	Reads the settings from the default shared preferences.
	public void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Values are stored as strings, so a non-numeric entry makes parseInt throw
		// NumberFormatException.
		mSetSensitivity = Integer.parseInt(preferences.getString("sensitivity", "20"));
		// Builds the float from text: 20 becomes "20.0000", which parses to 20.0.
		mSetSensitivityFloat = Float.parseFloat(mSetSensitivity + ".0000");
		
		mSetPriority = Integer.parseInt(preferences.getString("priority", "1"));

        mSetOrientation = Integer.parseInt(preferences.getString("orientation", "0"));
		
		mSetSoundString = preferences.getString("soundURI", "");		
		// The URI is parsed even when sound is off; only initSound uses it.
		mSetSoundURI = Uri.parse(mSetSoundString);
		
		mSetDoVibrate = preferences.getBoolean("doVibrate", true);
		mSetDoSound = preferences.getBoolean("doSound", false);
		mSetStealth = preferences.getBoolean("stealthMode", false);  
		mSetKeepAwake = preferences.getBoolean("keepAwake", false);
		
		mSetPositiveText = preferences.getString("positiveText", "detected!");
		mSetNegativeText = preferences.getString("negativeText", "scanning...");
	}

    public void savePreferences() {

    }
	
	// updateDisplay()
	//	This is called from the listener and whenever a reading is updated,
	//	and causes the TextViews to be set, as well as triggering alarms.
    public void updateDisplay(int mode) {
		// Worked example with sensitivity 20 and baseline 48.2. A reading of 61.0 gives deviation
		// 12.8, progress round(12.8/20*100) = 64 and no alarm. A reading of 75.0 gives deviation
		// 26.8, progress 134 (above the bar's max of 100) and trips the alarm.
		if (mCurState == STATE_ACTIVE)
		{
			// A baseline of 0 is the uncalibrated marker, so the current reading is adopted and
			// its deviation comes out as 0.
			if (mSetCalibration == 0) {
				setCalibration(mMagLen);
			}
			float deviation = Math.abs(mMagLen - mSetCalibration);
			mDeviationTextView.setText(Float.toString(deviation));
            fineProgressBar.setProgress(Math.round((deviation/mSetSensitivityFloat)*mOverallProgressBarScale));
	        
			// The comparison is strict, so a deviation exactly equal to the sensitivity does not
			// alarm.
			if (deviation > mSetSensitivityFloat) {
				// The status text changes only on transitions. tripAlarm, however, runs on every
				// reading above the threshold and relies on its own busy flags to avoid
				// overlapping sound and vibration.
				if (!mIsAlarming)
					onAlarmStateChange(true);
				tripAlarm();
			}
			else {
				if (mIsAlarming)
					onAlarmStateChange(false);
			}
		}
	}

	/**
	 * Sets both the status text and mIsAlarming; updateDisplay reads mIsAlarming to detect
	 * transitions.
	 */
	protected void onAlarmStateChange(boolean to) {
		if (to) {
			mStatusTextView.setText(mSetPositiveText);
			mIsAlarming = true;
		} else {
			mStatusTextView.setText(mSetNegativeText);
			mIsAlarming = false;
		}
	}
	
	/**
	 * Reached through generalHandler when the vibrate thread finishes, and also directly from
	 * silenceAlarm.
	 */
	protected void setVibrateDone() {
		mVibrateState = false; //reset to disabled
	}
	
	/**
	 * Reached through generalHandler when the sound thread finishes, and also directly from
	 * destroySound.
	 */
	protected void setSoundDone() {
		mSoundIsPlaying = false;  //reset var
	}
	
	/**
	 * Back runs cleanUp instead of the default handling, so the listener and player are released
	 * before finish. The center key calibrates like the menu item, and other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {  //catch the back key
			cleanUp();
			isHandled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  //catch the center button
            showCalibrateToast();
            setCalibration(mMagLen);
			isHandled = true;
		} else {
			isHandled = false;
		}

		return isHandled;
	}
	
	/**
	 * Any baseline change also clears the alarm state, resets the deviation text and progress bar,
	 * and refreshes the sensitivity text, which is shown nowhere else.
	 */
	public void setCalibration(float to) {
		mSetCalibration = to;
		onAlarmStateChange(false);
		mDeviationTextView.setText("0.0000");
		mSensitivityTextView.setText(Float.toString(mSetSensitivityFloat));
        fineProgressBar.setMax(mOverallProgressBarScale);
		fineProgressBar.setProgress(0);
	}
	
	/**
	 * Prepares the player synchronously so doSound can start it at once; the duration read here
	 * sets how long the sound thread sleeps. On IOException the player is released and
	 * mSoundIsReady stays false, so tripAlarm plays nothing until a later initSound succeeds.
	 */
	public void initSound() {
		if (mSetDoSound) {
			try {			
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mMyContext, mSetSoundURI);  
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			} catch (IOException ioe) {
				mMediaPlayer.release();
				Toast mToast = Toast.makeText(this, "Please use a valid sound file. " +
				"Disabling sound...", Toast.LENGTH_LONG);
				mToast.show();
				return;
			}
		mSoundDuration = mMediaPlayer.getDuration();
		mSoundIsReady = true; 
		}
	}
	
	/**
	 * Only acts if initSound succeeded. Stopping a sound that is still playing also clears
	 * mSoundIsPlaying, so a later tripAlarm is not blocked.
	 */
	public void destroySound() {
		if (mSoundIsReady) {
		mSoundIsReady = false;
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					try {
					mMediaPlayer.stop();
					} catch (IllegalStateException ise) {};
					setSoundDone();
				}
				mMediaPlayer.release();
			}
		}
	}
	
	/**
	 * mSoundIsPlaying is set before the thread starts, so a reading that arrives meanwhile does
	 * not launch a second thread. The thread plays once, sleeps for the clip's duration, then
	 * stops and re-prepares the player, since a stopped MediaPlayer must be prepared again before
	 * it can start.
	 */
	public void doSound() {
		mSoundIsPlaying = true;
		mSoundThread = new Thread() {
		    public void run() {
		    	try
	    		{
		    		try {
		    			mMediaPlayer.start();
		    		} catch (IllegalStateException ise) {};
		    		sleep(mSoundDuration);
		    		try {
		    			mMediaPlayer.stop();
		    		} catch (IllegalStateException ise) {};
		    		try {
		    			mMediaPlayer.prepare();
		    		} catch (IllegalStateException e) {
		    			//ignored
		    		} catch (IOException e) {
		    			//ignored
		    		}
	    		}
				catch (InterruptedException ie) {}
	    			// SOUND_DONE is posted even after an interruption, so the playing flag is
	    			// cleared in every case.
	    			Message msg = new Message();
	    			msg.what = SOUND_DONE;
	    			generalHandler.sendMessage(msg);
	    		}
	    	};
		    mSoundThread.start();

	}
	
	/**
	 * The thread sleeps as long as the vibration lasts, so mVibrateState blocks new vibrations for
	 * about one second until VIBRATE_DONE clears it.
	 */
	public void doVibrate() {
		mVibrateState = true;
		mVibrateThread = new Thread() {
			public void run() {
				try {
					mVibratorManager.vibrate(1000);
					sleep(1000);
				}
				catch (InterruptedException ie) {}
				Message msg = new Message();
				msg.what = VIBRATE_DONE;
				generalHandler.sendMessage(msg);
			}
		};
		mVibrateThread.start();
	}
	
	/**
	 * Called on each above-threshold reading; the flags limit output to one sound and one
	 * vibration at a time.
	 */
	public void tripAlarm() {
		if(mSetDoSound && !mSoundIsPlaying && mSoundIsReady)
			doSound();
		if (mSetDoVibrate && !mVibrateState)
			doVibrate();
	}


	/**
	 * Cancels any running vibration and clears its busy flag at once instead of waiting for
	 * VIBRATE_DONE.
	 */
	public void silenceAlarm() {
		if (mSetDoVibrate)
		{
			mVibratorManager.cancel();
			setVibrateDone();
		}
		if (mSoundIsReady && mMediaPlayer.isPlaying()) {
		}
	}
	
	/**
	 * Priority -1 is normal, 0 is game and 1 is fastest. Any other value leaves mDelay at
	 * SENSOR_DELAY_FASTEST.
	 */
	public void registerListener() {
        // mCanRun gates both registration and unregistration, keeping the two in step.
        if (mCanRun) {
			int mDelay = SensorManager.SENSOR_DELAY_FASTEST;
            switch (mSetPriority) {
                case -1:
                    mDelay = SensorManager.SENSOR_DELAY_NORMAL;
                    break;
                case 0:
                    mDelay = SensorManager.SENSOR_DELAY_GAME;
                    break;
                case 1:
                    mDelay = SensorManager.SENSOR_DELAY_FASTEST;
                    break;
            }
            // Uses the legacy int-based SensorListener API, which delivers the magnetic readings
            // to mSensorListener.
            mSensorManager.registerListener(mSensorListener, SensorManager.SENSOR_MAGNETIC_FIELD, mDelay);
        }
    }

    public void unregisterListener() {
		// The alarm text is reset even when mCanRun is false.
		onAlarmStateChange(false);
        if (mCanRun) {
            mSensorManager.unregisterListener(mSensorListener);
			mSetCalibration = 0;
        }
    }
	
	/**
	 * Releases the sensor and player before finish. destroySound checks mSoundIsReady, so its
	 * second run from onPause does nothing.
	 */
	public void cleanUp() {
		unregisterListener();
		destroySound();
		finish();
	}

	
	// mSensorListener
	//	This is what actually fires whenever the sensor gets new data.
	private SensorListener mSensorListener = new SensorListener() {
		@Override
		public void onSensorChanged(int sensor, float[] values) {
			mMagX = values[SensorManager.DATA_X];
  	 		mMagY = values[SensorManager.DATA_Y];
  	 		mMagZ = values[SensorManager.DATA_Z];
	        mMagLen = matrixLength(mMagX, mMagY, mMagZ);

			updateDisplay(sensor);
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {}
	};
}
