/*
 * Wraps one private SharedPreferences file in static getters and setters. init must run first,
 * because each method reads the static field it sets. Each put commits synchronously, so a read
 * right after it sees the new value.
 */
package global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. A key never stored reads false or 0.
 */
public class AppPrefs {

	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getSharedPreferences("com.binarybuilding.magicunlock", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public static int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public static long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	public static void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public static void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public static void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
