/*
 * Keeps one of the two unlock services alive according to a stored priority. Each broadcast copies
 * the service-on preference into MagicService's static flag and stops both services once more than
 * two hours have passed since a stored timestamp. It then starts the kind the priority picks: 1
 * the plain service, 3 the foreground one, and 2 either one depending on free memory. Switching
 * kind stops the other one.
 */
package receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import global.AppPrefs;
import services.ForegroundMagicService;
import services.MagicService;

public class ServiceWatchReceiver extends BroadcastReceiver {
	
	private final boolean isServiceEnabled(Context context) {
		AppPrefs.init(context.getApplicationContext());
		return AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_SERVICE_ON_STATUS");
	}
	
	/**
	 * Matches running services by class name; the foreground check below is the same scan with the
	 * other class.
	 */
	private final boolean isMagicServiceRunning(Context context) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MagicService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
	
	private final boolean isForegroundServiceRunning(Context context) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ForegroundMagicService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
	
	/**
	 * Starts the plain service when it is missing, then stops any foreground one, with no check of
	 * the enabled preference.
	 */
	private final void ensureMagicServiceRunning(Context context) {
		if (!isMagicServiceRunning(context)) {
			final Intent magicServiceIntent = new Intent(context.getApplicationContext(), MagicService.class);
			context.getApplicationContext().startService(magicServiceIntent);
		}
		if (isForegroundServiceRunning(context))
			context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), ForegroundMagicService.class));
	}
	
	/**
	 * Does nothing when the foreground service already runs or the service is switched off in
	 * preferences; the plain service is stopped only after the foreground one is started.
	 */
	private final void switchToForegroundService(Context context) {
		if (!isForegroundServiceRunning(context) && isServiceEnabled(context)) {
			final Intent fgIntent = new Intent(context.getApplicationContext(), ForegroundMagicService.class);
			context.getApplicationContext().startService(fgIntent);
			if (isMagicServiceRunning(context))
				context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), MagicService.class));
		}
	}
	
	private final long getAvailableMemoryMb(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memoryInfo);
		// Converts bytes to mebibytes by dividing by 1,048,576 and truncating; 60,000,000 bytes
		// gives 57.
		return memoryInfo.availMem / 0x100000L;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppPrefs.init(context.getApplicationContext());
		// Refreshed first so that a running MagicService's screen receiver gates on the current
		// preference.
		MagicService.magicEnabled = isServiceEnabled(context);
		
		final long restartTimeStamp = AppPrefs.getLong("com.binarybuilding.magicunlock.KEY_RESTART_TIME_STAMP");
		
		// stop both services once every two hours so they get started afresh
		if (restartTimeStamp <= 0) {
			// A non-positive stamp only records the current time, so the first run restarts
			// nothing. Example: with stamp T, a run at T + 7,200,001 ms stops both services and
			// resets the stamp, and the switch below starts the chosen one again.
			AppPrefs.putLong("com.binarybuilding.magicunlock.KEY_RESTART_TIME_STAMP", System.currentTimeMillis());
		} else if (restartTimeStamp + (2 * 60 * 60 * 1000)  < System.currentTimeMillis()) {
			context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), MagicService.class));
			context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), ForegroundMagicService.class));
			AppPrefs.putLong( "com.binarybuilding.magicunlock.KEY_RESTART_TIME_STAMP", System.currentTimeMillis());
		}

		switch( AppPrefs.getInt("com.binarybuilding.magicunlock.KEY_PRIORITY") ) {
		case 1:
			ensureMagicServiceRunning(context);
			break;
		case 2:
			// Strictly above 52 MB keeps the plain service; 52 or less moves to the foreground
			// one.
			if (getAvailableMemoryMb(context) > 52)
				ensureMagicServiceRunning(context);
			else
				switchToForegroundService(context);
			break;
		case 3:
			switchToForegroundService(context);
			break;
		// Any other stored priority leaves the services as they are.
		default:
			break;
		}
	}
}
