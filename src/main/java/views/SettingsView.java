/*
 * Loads the saved priority, start-at-boot and fast-sensor values from AppPrefs into the inherited
 * widgets, then wires the listeners so these restoring calls trigger no callbacks.
 */
package views;

import android.content.Context;

import global.AppPrefs;

public class SettingsView extends BaseSettingsView {
    public SettingsView(Context context) {
        super(context);

        restoreSettings();
    }

    private void restoreSettings() {
        AppPrefs.init(getContext().getApplicationContext());
        int priorityLevel = AppPrefs.getInt("com.binarybuilding.magicunlock.KEY_PRIORITY");
        // A stored 0 counts as unset; it becomes 2 (medium) and is written back, so later opens
        // read 2.
        if (priorityLevel == 0) {
            priorityLevel = 2; // Default priority is "Medium"

            AppPrefs.putInt("com.binarybuilding.magicunlock.KEY_PRIORITY", priorityLevel);
        }

        // Values other than 1, 2 or 3 match no case and leave the radios as the layout set them.
        switch (priorityLevel) {
            case 1:
                highRadio.setChecked(false);
                mediumRadio.setChecked(false);
                lowRadio.setChecked(true);
                break;
            case 2:
                lowRadio.setChecked(false);
                highRadio.setChecked(false);
                mediumRadio.setChecked(true);
                break;
            case 3:
                lowRadio.setChecked(false);
                mediumRadio.setChecked(false);
                highRadio.setChecked(true);
                break;
        }

        startAtBootBox.setChecked(AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_START_AT_BOOT"));
        fastSensorBox.setChecked(AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_FAST"));

        wireListeners();
    }
}
