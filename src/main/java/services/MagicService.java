/*
 * Runs the unlock detector as a plain background service with no notification. Its screen receiver
 * is a static object that reaches the live service through the static instance set in onCreate, so
 * onCreate must run before any screen broadcast is handled. On screen-on, when the static enabled
 * flag is set and the lock state is clear, it registers a proximity listener; screen-off removes
 * it. A reading more than 330 ms after screen-on asks MainApp for an update through the handler
 * and removes the listener.
 */
package services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import lock.LockState;

import global.MainApp;

public class MagicService extends Service implements SensorEventListener {

	/**
	 * Written by onCreate, onStartCommand and ServiceWatchReceiver; screen-on registers the sensor
	 * only while it is true.
	 */
	public static boolean magicEnabled = false;
	
	private static boolean receiverRegistered = false;
	/**
	 * Set in onCreate; the static receiver's sensor registration and removal reach the service
	 * through it.
	 */
	private static MagicService instance;
	private static final SensorManager sensorManager = (SensorManager) MainApp.appContext.getSystemService(Context.SENSOR_SERVICE);
	private static final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	private static final IntentFilter screenFilter = new IntentFilter();
	private static final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (magicEnabled && !LockState.locked) {
					// Unlike in the foreground service, the stamp is taken only when the listener
					// is actually registered.
					lastScreenOnTime = System.currentTimeMillis();
					if (!MainApp.fastSensor) {
						sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_UI);
					} else {
						sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				sensorManager.unregisterListener(instance);
			}
		}
	};
	private static Handler handler = new Handler();
	private static long lastScreenOnTime = 0;

	private void startWaitThread() {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// only sleeps, in steps growing by 1.1 seconds each
				for (int i = 1; i <= 50; ++i) {
					try {
						Thread.sleep(i * 1100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The sleeps add up to 1100 × (1 + … + 50) = 1,402,500 ms, about 23 minutes, run at the
		// lowest priority; an interrupt is printed and the loop moves on to the next step.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private void scheduleRunningCheck() {
		Intent checkIntent = new Intent("com.binarybuilding.magicunlock.INTENT_RUNNING_CHECK");
		PendingIntent runningIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2500,
				runningIntent);
	}
	
	private void requestMainAppUpdate() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				((MainApp) getApplication()).requestUpdate();
			}
			
		});
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.setPriority(999);

		startWaitThread();
		// Read after the wait thread starts; onStartCommand reads it again, so a changed setting
		// applies on each start.
		magicEnabled = ((MainApp)getApplication()).isUnlockEnabled();
	}

	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			getApplication().unregisterReceiver(screenReceiver);
			receiverRegistered = false;
		}
		sensorManager.unregisterListener(this);
		// Unlike the foreground service, there is no notification to drop here; only the 2.5 s
		// running check is armed while unlock stays enabled.
		if ( ((MainApp) getApplication()).isUnlockEnabled() )
			scheduleRunningCheck();
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Same 330 ms rule as the foreground service: an early reading while unlocked keeps
		// listening, and any reading while locked just stops it.
		if (!LockState.locked && lastScreenOnTime + 330 < System.currentTimeMillis()) {
			requestMainAppUpdate();
			sensorManager.unregisterListener(this);
		}

		if (LockState.locked) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		magicEnabled = ((MainApp)getApplication()).isUnlockEnabled();

		// Removes the previous registration first so repeated start commands leave a single one.
		if (receiverRegistered)
			getApplication().unregisterReceiver(screenReceiver);
		getApplication().registerReceiver(screenReceiver, screenFilter);
		receiverRegistered = true;

		return START_STICKY;
	}
}
