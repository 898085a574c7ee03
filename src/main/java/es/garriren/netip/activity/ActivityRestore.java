/*
 * Runs RestoreAsync with an optional mode taken from the launching intent, then reacts to its
 * callbacks on the UI thread. A theme update reapplies the theme, and the finish callback opens
 * ActivityActivation and closes this screen.
 */
package es.garriren.netip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import es.garriren.netip.R;
import es.garriren.netip.service_tasks.RestoreAsync;

import java.util.HashMap;
import java.util.Map;

public class ActivityRestore extends ActivityBase implements RestoreAsync.RestoreAsyncInterface {

    /**
     * Which flags the builder-style setters turn on decides what run does; with both set, the
     * theme is applied before the activation screen opens.
     */
    private static class RunnableUI implements Runnable {
        private final ActivityRestore activity;
        private boolean finish = false;
        private boolean applyTheme = false;

        RunnableUI(ActivityRestore activityRestore) { activity = activityRestore; }
        RunnableUI setFinish(){
            finish = true;
            return this;
        }
        RunnableUI setApplyTheme(){
            applyTheme = true;
            return this;
        }

        @Override
        public void run()
        {
            if(applyTheme) { activity.applyTheme(); }
            if(finish){
                activity.startActivity(new Intent(activity,ActivityActivation.class));
                activity.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // === Create params
        Map<String,String> params = null;
        String mode = null;
        if(getIntent()!= null && getIntent().hasExtra("mode")) {
            mode = getIntent().getStringExtra("mode");
        }
        // params stays null unless the intent carried a non-empty mode extra, and that null is
        // what RestoreAsync receives.
        if(mode != null && mode.length() > 0) {
            params = new HashMap<>();
            params.put("mode",mode);
        }

        // === Launch async restore
        RestoreAsync.launch(this,this,params);
    }

    @Override
    public void onClickButton(View view) {}

    @Override
    public void restoreAsync_Finish() {
        // Callbacks may come from the restore task's thread, so each one posts a RunnableUI to the
        // UI thread.
        runOnUiThread(new ActivityRestore.RunnableUI(this).setFinish());
    }

    @Override
    public void restoreAsync_ThemeUpdated() {
        runOnUiThread(new ActivityRestore.RunnableUI(this).setApplyTheme());
    }

    @Override
    int getLayoutId() { return R.layout.activity_clear_player; }

}
