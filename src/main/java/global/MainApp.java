package global;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

public class MainApp extends Application {

	/**
	 * Set in onCreate; the services read it when their classes load.
	 */
	public static Context appContext;
	/**
	 * The fast-sensor choice: the services listen at the faster rate while it is true.
	 */
	public static boolean fastSensor = false;

	private KeyguardManager.KeyguardLock keyguardLock;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		AppPrefs.init(appContext);
		fastSensor = AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_FAST");
		keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(getPackageName());
	}

	public static void setFastSensor(boolean fast) {
		AppPrefs.putBoolean("com.binarybuilding.magicunlock.KEY_FAST", fast);
		fastSensor = fast;
	}

	public boolean isUnlockEnabled() {
		return AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_SERVICE_ON_STATUS");
	}

	/**
	 * Brings the keyguard in line with the setting: disabled while unlocking is enabled.
	 */
	public void requestUpdate() {
		if (isUnlockEnabled())
			keyguardLock.disableKeyguard();
		else
			keyguardLock.reenableKeyguard();
	}
}
