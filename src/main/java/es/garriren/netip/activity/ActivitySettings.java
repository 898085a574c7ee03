package es.garriren.netip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import es.garriren.netip.R;
import es.garriren.netip.utils.Settings;

/**
 * Edits the platform URL of the settings file. "Clear player" answers RESULT_OK with the extra
 * callClear, which ActivityInfo hands to the display to start the restore.
 */
public class ActivitySettings extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EditText) findViewById(R.id.settingsUrl)).setText(Settings.getInstance().getCore().getUrl());
    }

    @Override
    public void onClickButton(View view) {
        if (view.getId() == R.id.settingsSave) {
            Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
            core.setUrl(((EditText) findViewById(R.id.settingsUrl)).getText().toString().trim());
            Settings.getInstance().setCore(core);
            Settings.getInstance().save();
            finish();
        } else if (view.getId() == R.id.settingsClear) {
            setResult(RESULT_OK, new Intent().putExtra("callClear", true));
            finish();
        } else if (view.getId() == R.id.settingsBack) {
            finish();
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_settings;
    }
}
