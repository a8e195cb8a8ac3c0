/*
 * Passes only running-check and alarm-check broadcasts on to the inherited service watch and
 * ignores any other action; a broadcast with no action throws.
 */
package receivers;

import android.content.Context;
import android.content.Intent;

public class OnRunningCheckReceiver extends ServiceWatchReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.binarybuilding.magicunlock.INTENT_RUNNING_CHECK") || intent.getAction().equals("com.binarybuilding.magicunlock.INTENT_ALARM_CHECK")) {
			super.onReceive(context, intent);
		}
	}
	
}
