/*
 * Shows a single checkbox as the whole screen and writes its state to SettingsStore on every
 * change, under "use_dpad_to_activate". The box starts unticked when nothing is stored yet.
 * AccessService reloads preferences on each key, so a change applies from the next key press.
 */
package com.dorberel.androidtv.mousetoggle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/** The app's one screen: whether D-pad DOWN then UP turns mouse mode on. */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox useDpad = new CheckBox(this);
        useDpad.setText("Use D-pad to activate");
        useDpad.setChecked(SettingsStore.getBoolean(this, "use_dpad_to_activate", false));
        useDpad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                SettingsStore.setBoolean(SettingsActivity.this, "use_dpad_to_activate", checked);
            }
        });
        setContentView(useDpad);
    }
}
