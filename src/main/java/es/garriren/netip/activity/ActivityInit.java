/*
 * Start-up screen that hides the system bar once per process. It then either sends an unactivated
 * player to ActivityActivation or starts InitProcessAsync with this activity as its progress, text
 * and theme callback. The view-touching callbacks check the current looper and re-post themselves
 * to the UI thread when called from another thread. When goToNextActivity is called, the screen
 * opens the media projection token screen if screen capture is enabled, and the display screen
 * otherwise. Back is ignored, a button press asks the process to skip, and pausing unlinks the
 * process interface.
 */
package es.garriren.netip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import es.garriren.netip.R;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.service_tasks.InitProcessAsync;
import es.garriren.netip.service_tasks.receivers.CheckRunningReceiver;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

public class ActivityInit extends ActivityBase implements InitProcessAsync.InitProcessAsyncInterface {

    private TextSwitcher textSwitcher;
    /**
     * Builds each TextView the switcher shows, centred with medium text; setFactory below must run
     * before showText sets any text.
     */
    private final ViewSwitcher.ViewFactory textSwitcherFactory = () -> {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        return textView;
    };

    // == Lifecycle ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The static flags make each hide attempt run once per process, not once per activity
            // instance; on TV the command is skipped but the flag is still set.
            if (!LAUNCHED_COMMAND_HIDE_SYSTEM_BAR) {
                LAUNCHED_COMMAND_HIDE_SYSTEM_BAR = true;
                if(!Constants.IS_TV) {
                    // hideSystemBar() supplies the Runnable, which is posted to run 50 ms later on
                    // the thread running onCreate.
                    new Handler().postDelayed(new SystemCommandActions().hideSystemBar(), 50);
                } else {
                    Logger.i(this, "onCreate", "TV no launch hide system bar.");
                }
            }
        } catch (Exception e) {
            // If the command path throws, a system broadcast with show=false is tried instead,
            // also at most once per process.
            if (!LAUNCHED_INTENT_HIDE_SYSTEM_BAR) {
                LAUNCHED_INTENT_HIDE_SYSTEM_BAR = true;
                Logger.e(this,"onCreate","Error hiding systemBar with ManageSystemBar. NO TEXT",e);
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.android.systembar.show");
                    intent.putExtra("show", false);
                    sendBroadcast(intent);
                } catch (Exception e2) {
                    Logger.e(this,"onCreate","Error hiding systemBar with intent.",e2);
                }
            }
        }

        // Set elements
        textSwitcher = findViewById(R.id.themeInfo);
        textSwitcher.setFactory(textSwitcherFactory);
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

    }

    @Override
    protected void onPause() {
        InitProcessAsync.UNLINK_INTERFACE();
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Disable back button.
    }

    // == Implementation ==

    @Override
    public void onClickButton(View view) {
        // Any button routed here requests a skip; the skip button only becomes visible after
        // showSkip.
        InitProcessAsync.SKIP();
    }

    @Override
    /**
     * Start the init process, or the activation when the player is not activated.
      */
    protected void init(){
        new CheckRunningReceiver().launchPreventAlarm(this);

        // Log configuration
        String dpi;
        // Density is only logged; when it can't be read, UNKNOWN is logged instead.
        try {
            dpi = String.valueOf(getBaseContext().getResources().getDisplayMetrics().densityDpi);
        } catch (Exception e) {
            dpi = "UNKNOWN";
            Logger.e(this,"init","Can't obtain density.");
        }
        Logger.i(this,"init","   Player >> id: "+ Constants.PLAYER_ID+", license: "+Constants.LICENSE+", density: "+dpi);

        // Check if player is activated or activate before start
        if(Constants.PLAYER_ID.length() == 0 || Constants.API_KEY.length() == 0){
            startActivity(new Intent(this,ActivityActivation.class));
            finish();
        } else {
            InitProcessAsync.START(this);
        }
    }

    @Override
    public DisplayInterface getDisplayInterface() { return this; }

    @Override
    public DownloadInterface getDownloadInterface() { return this; }

    @Override
    public String setProgressTotal(String literal,int total){ return super.progressStart(literal,total); }

    @Override
    public void setProgressValue(String id,int value){
        super.progressValue(id,value);
    }

    @Override
    public void setProgressFinish(String id){
        super.progressFinish(id);
    }

    @Override
    public void showSkip() {
        // When called from another thread the method re-posts itself, and the re-posted call then
        // takes this first branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.initSkip).setVisibility(View.VISIBLE);
        } else {
            runOnUiThread(this::showSkip);
        }
    }

    @Override
    public void showText(int literal) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            textSwitcher.setText(getString(literal));
        } else {
            runOnUiThread(() -> showText(literal));
        }
    }

    @Override
    public void applyTheme(){
        if(Looper.myLooper() == Looper.getMainLooper()){
            super.applyTheme();
        } else {
            // The lambda calls ActivityBase's applyTheme directly, so the re-post does not loop
            // back into this override.
            runOnUiThread(() -> super.applyTheme());
        }
    }

    @Override
    public void goToNextActivity() {
        // Screen capture needs its projection token first, so that screen comes before the display
        // when capture is enabled.
        startActivity(new Intent(this,
                MediaProjectionScreenCapture.getInstance().isEnabled()
                        ? ActivityMediaProjectionToken.class
                        : ActivityDisplay.class));
        finish();
    }

    @Override
    int getLayoutId() { return R.layout.activity_init; }

    // == Variables ==

    private static boolean LAUNCHED_COMMAND_HIDE_SYSTEM_BAR = false;
    private static boolean LAUNCHED_INTENT_HIDE_SYSTEM_BAR = false;

}
