/*
 * Runs the unlock detector as a foreground service that shows an ongoing notification opening
 * MainActivity. Each start posts the notification and registers a screen on/off receiver on the
 * application. Screen-on with the lock state clear registers a proximity listener, and screen-off
 * removes it. A reading more than 330 ms after screen-on requests a MainApp update through the
 * handler and removes the listener, while any reading taken while locked just removes it. On
 * destroy it unregisters both and, if unlock is still enabled, arms a running check 2.5 s later
 * for the service watcher.
 */
package services;

import activities.MainActivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.a.ab;

import lock.LockState;

import com.binarybuilding.magicunlock.R;

import global.MainApp;

public class ForegroundMagicService extends Service implements SensorEventListener {

	/**
	 * Static, so it outlives an instance; it lets onStartCommand and onDestroy unregister the
	 * screen receiver only while it is registered.
	 */
	private static boolean receiverRegistered = false;
	/**
	 * Looked up once at class load through MainApp.appContext, which must be set before this class
	 * is first used.
	 */
	private static final SensorManager sensorManager = (SensorManager) MainApp.appContext.getSystemService(Context.SENSOR_SERVICE);
	private static final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	private static final IntentFilter screenFilter = new IntentFilter();
	/**
	 * Created at class load, so posted work runs on the looper of the thread that first loaded the
	 * class.
	 */
	private static Handler handler = new Handler();
	private static long lastScreenOnTime = 0;

	private void scheduleRunningCheck() {
		Intent checkIntent = new Intent("com.binarybuilding.magicunlock.INTENT_RUNNING_CHECK");
		// Same action and request code 0 as the boot receiver's alarm, so the newest of these
		// alarms replaces the older one.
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

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Stamped on every screen-on, even while locked, when no listener gets registered.
				lastScreenOnTime = System.currentTimeMillis();
				if (!LockState.locked) {
					// fastSensor picks the quicker GAME delivery rate over UI.
					if (!MainApp.fastSensor) {
						sensorManager.registerListener(ForegroundMagicService.this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
					} else {
						sensorManager.registerListener(ForegroundMagicService.this, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				sensorManager.unregisterListener(ForegroundMagicService.this);
			}
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.setPriority(999);
	}

	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			getApplication().unregisterReceiver(screenReceiver);
			receiverRegistered = false;
		}
		sensorManager.unregisterListener(this);

		if ( ((MainApp)getApplication()).isUnlockEnabled()  )
			scheduleRunningCheck();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Example: with screen-on at 1000 ms, a reading at 1200 is skipped and the listener stays,
		// while one at 1400 requests the update and stops listening.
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
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                11, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		Resources res = getResources();
		ab.d builder = new ab.d(this);
	
		builder.a(contentIntent).a(R.drawable.ic_stat_notif)
		    .c(res.getString(R.string.app_name))
		    .a(System.currentTimeMillis())
		    .a(res.getString(R.string.app_name))
		    .b(res.getString(R.string.notif_running));
		
		startForeground(11, builder.a());
		
		// Each start command registers again, so the earlier registration is removed first to
		// avoid receiving screen events twice.
		if (receiverRegistered)
			getApplication().unregisterReceiver(screenReceiver);
		getApplication().registerReceiver(screenReceiver, screenFilter);
		receiverRegistered = true;
		// START_STICKY lets the system restart the service after it is killed; the intent is never
		// read here, so a restart with a null intent still works.
		return START_STICKY;
	}
}
