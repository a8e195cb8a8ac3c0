/*
 * Shows the main screen: a switch that stores whether unlocking is on, then brings the keyguard in
 * line through MainApp and broadcasts a running check, and a button that opens a dialog holding a
 * SettingsView. The activity is that view's SettingsListener. It stores the priority and
 * start-at-boot choices in AppPrefs as they change, and it dismisses the dialog on done.
 * AppPrefs.init must run before the switch reads its stored state.
 */
package activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.binarybuilding.magicunlock.R;

import global.AppPrefs;
import global.MainApp;
import listeners.SettingsListener;
import views.SettingsView;

public class MainActivity extends Activity implements SettingsListener {
    private Dialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the getBoolean below, which reads the preferences field that init sets.
        AppPrefs.init(getApplicationContext());
        Switch magicSwitch = findViewById(R.id.magic_switch);
        // The state is restored before the listener is attached, so this setChecked stores nothing
        // and sends no broadcast.
        magicSwitch.setChecked(AppPrefs.getBoolean("com.binarybuilding.magicunlock.KEY_SERVICE_ON_STATUS"));
        magicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored first because requestUpdate reads it back to decide whether
                // to disable or re-enable the keyguard.
                AppPrefs.putBoolean("com.binarybuilding.magicunlock.KEY_SERVICE_ON_STATUS", isChecked);
                ((MainApp) getApplication()).requestUpdate();
                sendRunningCheck();
            }
        });

        SettingsView settingsView = new SettingsView(this);
        settingsView.setOnSettingsListener(this);
        settingsDialog = new Dialog(this);
        settingsDialog.setContentView(settingsView);
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsDialog.show();
            }
        });
    }

    private void sendRunningCheck() {
        sendBroadcast(new Intent("com.binarybuilding.magicunlock.INTENT_RUNNING_CHECK"));
    }

    @Override
    public void onDone() {
        settingsDialog.dismiss();
    }

    @Override
    public void onPriorityChanged(PriorityLevel priorityLevel) {
        // LOW, MEDIUM and HIGH are stored as 1, 2 and 3, the values SettingsView restores.
        AppPrefs.putInt("com.binarybuilding.magicunlock.KEY_PRIORITY", priorityLevel.ordinal() + 1);
        // The check is broadcast after the store, so whatever handles it reads the new priority.
        sendRunningCheck();
    }

    @Override
    public void onStartAtBootChanged(boolean startAtBoot) {
        AppPrefs.putBoolean("com.binarybuilding.magicunlock.KEY_START_AT_BOOT", startAtBoot);
    }
}
