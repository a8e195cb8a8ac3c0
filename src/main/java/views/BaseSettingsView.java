/*
 * A settings panel that inflates its layout into itself, finds three priority radios, two
 * checkboxes and a done button, and forwards user changes to an optional SettingsListener.
 * Subclasses set the widgets' initial states first and then call wireListeners, so restored values
 * fire no callbacks. The fast-sensor checkbox writes to MainApp directly, so it takes effect even
 * with no listener set.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.binarybuilding.magicunlock.R;

import listeners.SettingsListener;
import global.MainApp;

public class BaseSettingsView extends RelativeLayout {
    private static int layoutId = R.layout.dialog_settings;

    private SettingsListener settingsListener;
    protected RadioButton lowRadio, mediumRadio, highRadio;
    protected CheckBox startAtBootBox, fastSensorBox;
    protected Button doneButton;

    public BaseSettingsView(Context context) {
        super(context);

        // Inflating with attachToRoot true puts the layout's children under this view, which is
        // why the findViewById lookups below find them.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutId, this, true);

        // A clickable view's default onTouchEvent returns true, so touches on the panel's
        // background are consumed here instead of reaching views behind it.
        setClickable(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        lowRadio = findViewById(R.id.radio_btn_low);
        mediumRadio = findViewById(R.id.radio_btn_medium);
        highRadio = findViewById(R.id.radio_btn_high);
        startAtBootBox = findViewById(R.id.dialog_start_at_boot_checkbox);
        doneButton = findViewById(R.id.dialog_done_button);
        fastSensorBox = findViewById(R.id.dialog_fast_sensor_checkbox);
    }

    /**
     * Must run after initial states are set, since setChecked calls made later fire these
     * handlers. Each handler checks settingsListener for null, so the listener may be attached
     * before or after this call.
     */
    protected void wireListeners() {
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settingsListener != null) {
                    settingsListener.onDone();
                }
            }
        });

        lowRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The radios are kept exclusive by hand: checking one unchecks the other two,
                // whose handlers then see isChecked false and do nothing. setChecked(true) on the
                // already checked button changes nothing, so it does not re-enter.
                if (isChecked) {
                    buttonView.setChecked(true);
                    mediumRadio.setChecked(false);
                    highRadio.setChecked(false);

                    if (isChecked && settingsListener != null) {
                        settingsListener.onPriorityChanged(SettingsListener.PriorityLevel.LOW);
                    }
                }
            }
        });

        // Same exclusion as the low radio, reporting MEDIUM.
        mediumRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lowRadio.setChecked(false);
                    buttonView.setChecked(true);
                    highRadio.setChecked(false);

                    if (isChecked && settingsListener != null) {
                        settingsListener.onPriorityChanged(SettingsListener.PriorityLevel.MEDIUM);
                    }
                }
            }
        });

        // Same exclusion as the low radio, reporting HIGH.
        highRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lowRadio.setChecked(false);
                    mediumRadio.setChecked(false);
                    buttonView.setChecked(true);

                    if (isChecked && settingsListener != null) {
                        settingsListener.onPriorityChanged(SettingsListener.PriorityLevel.HIGH);
                    }
                }
            }
        });

        startAtBootBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settingsListener != null) {
                    settingsListener.onStartAtBootChanged(isChecked);
                }
            }
        });

        fastSensorBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Bypasses settingsListener and applies the value to MainApp immediately.
                MainApp.setFastSensor(isChecked);
            }
        });
    }

    /**
     * Only delegates; touch consumption comes from setClickable in the constructor.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Passing null detaches the listener, after which every handler except fast-sensor skips its
     * callback.
     */
    public void setOnSettingsListener (SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }
}
