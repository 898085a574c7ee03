/*
 * Gets the screen-capture permission result for the MediaProjectionScreenCapture singleton, then
 * moves on to ActivityDisplay. On each resume it either schedules the singleton's init one second
 * later, when the singleton reports that it still needs init, or goes straight to the display
 * screen. The result for request code 5001 is handed to the singleton. The singleton's info is
 * also written to the instance bundle and restored from it, so a recreated activity hands it back.
 */
package es.garriren.netip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import es.garriren.netip.R;
import es.garriren.netip.interfaces.AndroidInterface;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Logger;

public class ActivityMediaProjectionToken  extends Activity implements AndroidInterface {
    private final Handler HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public View getMainLayout() { return this.findViewById(R.id.themeMain); }

    // == Lifecycle ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_projection_token);

        // Manage variables
        if (savedInstanceState != null) {
            int resultCode = 0;
            Intent data = null;
            // Nothing is restored without a saved result_data intent; resultCode defaults to 0.
            if (savedInstanceState.containsKey("result_code")) { resultCode = savedInstanceState.getInt("result_code"); }
            if (savedInstanceState.containsKey("result_data") && savedInstanceState.getParcelable("result_data") != null) {
                data = savedInstanceState.getParcelable("result_data");
            }
            if(data != null) { MediaProjectionScreenCapture.getInstance().setInfo(resultCode,data,this); }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Init MediaProjectionManager
        if (MediaProjectionScreenCapture.getInstance().requireInit()) {
            Logger.d(this, "onCreate", "Launch query for media projection Token.");
            // Runs 1000 ms later on the main looper, with this activity passed to init.
            HANDLER.postDelayed(() -> MediaProjectionScreenCapture.getInstance().init(this),1000);
        } else {
            startActivity(new Intent(this, ActivityDisplay.class));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState ) {
        super.onSaveInstanceState(savedInstanceState);
        MediaProjectionScreenCapture.getInstance().saveInfo(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 5001){
            // A refused request turns screen capture off, but the result still goes to setInfo and
            // the display screen opens in either case.
            if(resultCode != RESULT_OK){
                Logger.e(this,"onActivityResult","User cancelled media project requested permission");
                // User cancelled, disable screen capture
                MediaProjectionScreenCapture.getInstance().setEnabled(false);
            }
            Logger.d(this,"onActivityResult","User accepted media project requested permission");
            MediaProjectionScreenCapture.getInstance().setInfo(resultCode,data,this);
            startActivity(new Intent(this,ActivityDisplay.class));
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void applyNsignCondition(DataConnection dataConnection) {
        // This screen offers no such condition, so the request is answered with an error naming
        // this class.
        dataConnection.setError("[NO_NSIGN_CONDITION_AVAILABLE][from:" + this.getClass().getSimpleName() + "]");
    }

    @Override
    public Context getContext() { return this; }
}
