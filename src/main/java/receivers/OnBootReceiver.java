/*
 * When the boot-completed broadcast arrives and the start-at-boot preference is on, arms a
 * one-shot running-check alarm 111 seconds later, whose action OnRunningCheckReceiver accepts.
 * Every delivered broadcast also raises a static flag.
 */
package receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import global.AppPrefs;

public class OnBootReceiver extends ServiceWatchReceiver {

	public static boolean bootReceived = false;

	private void scheduleRunningCheck(Context context) {
		Intent checkIntent = new Intent("com.binarybuilding.magicunlock.INTENT_RUNNING_CHECK");
		// Same action and request code 0 as the PendingIntent the two services build, so setting
		// this alarm replaces any running check they already armed.
		PendingIntent runningIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so the check may run later than 111 s if the
		// device is asleep.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 111000L,
				runningIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppPrefs.init(context.getApplicationContext());
		final boolean startAtBoot = AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_START_AT_BOOT");
		
		// A running check is scheduled after boot only when start-at-boot is on. An intent with
		// no action throws here.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) && startAtBoot) {
			scheduleRunningCheck(context);
		}
		OnBootReceiver.bootReceived = true;
	}

}
