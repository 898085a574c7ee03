/*
 * Shows the permissions layout, with a back button and a button that launches the system Settings
 * app.
 */
package es.garriren.netip.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import es.garriren.netip.R;
import es.garriren.netip.utils.Logger;

public class ActivityPermissions extends ActivityBase {

    @Override
    public void onClickButton(View view){
        if(view.getId() == R.id.buttonBack){
            onBackPressed();
        } else if( view.getId() == R.id.activationSettings){
            try {
                // getLaunchIntentForPackage returns null when no launchable package of that name
                // exists; any exception from starting it is caught and logged.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.settings");
                startActivity(intent);
            } catch (Exception e) {
                Logger.e(this,"onClickButton","Error calling system settings",e);
            }
        }
    }

    @Override
    public Context getContext() { return this; }

    @Override
    int getLayoutId() { return R.layout.activity_permissions; }
}
