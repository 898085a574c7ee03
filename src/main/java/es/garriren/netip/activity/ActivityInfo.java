/*
 * Shows a diagnostic screen that lists labelled values as rows, each with a green or red value and
 * an optional action button. Loading runs on short-lived background threads that call
 * InfoUtilities. This activity implements the InfoUtilities callbacks setTitle, addInfo and
 * checkWifiInfo, which post messages to a handler on the main looper, so every view change runs on
 * the UI thread in the order it was sent. A clear message empties the list and sets the section
 * title, and later add messages append rows under it. The buttons pick which data set to load,
 * open the configured URL in a browser, or open settings and close this screen when settings asks
 * for a clear.
 */
package es.garriren.netip.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garriren.netip.R;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.utils.InfoUtilities;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

public class ActivityInfo extends ActivityBase implements InfoUtilities.InfoUtilitiesInterface {

    /**
     * Request code exposed for callers; it differs from the 5002 this screen itself uses for the
     * settings request.
     */
    public static final int INFO_REQUEST = 5003;

    /**
     * Handler bound to the main looper.
     */
    private static class InfoHandler extends Handler {
        /**
         * Values for Message.what: CLEAR carries a string resource id in arg1, ADD carries an
         * InfoUtilities.Info in obj.
         */
        private static final int INFO_HANDLER_ID_CLEAR = 1;
        private static final int INFO_HANDLER_ID_ADD = 2;

        /**
         * Activity whose infoList and title views are changed; one handler exists per activity
         * instance through the HANDLER field.
         */
        private final ActivityInfo activity;
        /**
         * Widest title and value text measured so far, in pixels, each with a 50 px margin added;
         * they only grow, and a clear message does not reset them.
         */
        private int sizeTxtInfo = 0;
        private int sizeTxtValue = 0;

        private InfoHandler(ActivityInfo activity){
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg ) {
            switch (msg.what) {
                case INFO_HANDLER_ID_ADD:
                    InfoUtilities.Info infoAdd = (InfoUtilities.Info) msg.obj;
                    // A fresh row is inflated for every ADD message, even when obj is null, so a
                    // null Info still appends an empty row.
                    LinearLayout newLayout = (LinearLayout) View.inflate(activity, R.layout.activity_info_item, null);
                    TextView txtTitle = newLayout.findViewById(R.id.infoItemTitle);
                    TextView txtValue = newLayout.findViewById(R.id.infoItemValue);
                    Button button = newLayout.findViewById(R.id.infoItemButton);

                    ThemeController.getInstance().applyTextSecondary(new TextView[]{txtTitle});

                    if (infoAdd != null) {
                        try {
                            // literal is either a ready String or an Integer string resource id;
                            // anything else fails the cast, is caught and logged below, and the
                            // row is still added with whatever text was already set.
                            if (infoAdd.literal instanceof String) {
                                txtTitle.setText((String) infoAdd.literal);
                            } else {
                                txtTitle.setText(activity.getContext().getString((Integer) infoAdd.literal));
                            }
                            txtValue.setText(infoAdd.value);
                            txtValue.setTextColor(infoAdd.isOk ? Color.GREEN : Color.RED);

                            // The button keeps the layout's default visibility unless a button
                            // label is given; only then is it themed, wired to the Info's listener
                            // and made visible.
                            if (infoAdd.buttonLiteral != null) {
                                if (infoAdd.buttonLiteral instanceof String) {
                                    button.setText((String) infoAdd.buttonLiteral);
                                } else {
                                    button.setText(activity.getContext().getString((Integer) infoAdd.buttonLiteral));
                                }
                                ThemeController.getInstance().applyButton(new Button[]{button});
                                button.setOnClickListener(infoAdd.buttonListener);
                                button.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Logger.e(this, "handleMessage", "Error setting info literal, " + msg.obj, e);
                        }
                    }

                    final LinearLayout listInfo = activity.findViewById(R.id.infoList);
                    listInfo.addView(newLayout);
                    Logger.m(this, "handleMessage", "ADD: " + msg.obj);

                    // rectInfo is reused for both measurements. Example: a title 120 px wide
                    // raises sizeTxtInfo from 0 to 170, and a later 100 px title leaves it at 170.
                    Rect rectInfo = new Rect();
                    txtTitle.getPaint().getTextBounds(txtTitle.getText().toString(), 0, txtTitle.getText().length(), rectInfo);
                    if (rectInfo.width() + 50 > sizeTxtInfo) {
                        sizeTxtInfo = rectInfo.width() + 50;
                    }
                    txtValue.getPaint().getTextBounds(txtValue.getText().toString(), 0, txtValue.getText().length(), rectInfo);
                    if (rectInfo.width() + 50 > sizeTxtValue) {
                        sizeTxtValue = rectInfo.width() + 50;
                    }
                    break;
                case INFO_HANDLER_ID_CLEAR:
                    // Removes every row, then sets the title from arg1, which must be a valid
                    // string resource id.
                    final LinearLayout listInfoClear = activity.findViewById(R.id.infoList);
                    listInfoClear.removeAllViews();
                    TextView title = activity.findViewById(R.id.title);
                    title.setText(activity.getText(msg.arg1));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * These overloads build a Message by hand and pass it to Handler.sendMessage(Message),
         * which queues it behind earlier messages on the main looper; the shorter forms set arg1
         * to 0 or obj to null.
         */
        private void sendMessage(int id, Object data) { sendMessage(id, 0, data); }

        private void sendMessage(int id, int arg) { sendMessage(id, arg, null); }

        private void sendMessage(int id, int arg, Object data) {
            Message msg = new Message();
            msg.what = id;
            msg.arg1 = arg;
            msg.obj = data;
            sendMessage(msg);
        }
    }

    /**
     * Both are created once per activity instance; infoUtilities gets this activity as its
     * callback interface.
     */
    private final InfoHandler HANDLER = new InfoHandler(this);
    private final InfoUtilities infoUtilities = new InfoUtilities(this);

    /**
     * Closes this activity passing the settings result on when a clear was requested
     * @param requestCode request id code
     * @param resultCode result code
     * @param data intent info
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5002 is the request code used below when opening ActivitySettings. Only when settings
        // returns OK with the callClear extra set is its intent passed on as this screen's result
        // and the screen closed; every other result goes to the base class.
        if (requestCode == 5002 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("callClear",false)) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void init(){

        // Starts on the general data section, the same as the Data button.
        loadInfo();

    }

    /**
     * The clear message clears all rows and sets the title, so it must come before any rows for
     * the new section.
     */
    @Override
    public void setTitle(int literal){ HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_CLEAR, literal); }

    @Override
    public void addInfo(InfoUtilities.Info info){
        // Can be called from the loader threads, since the view work happens later in
        // handleMessage on the main looper.
        HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,info);
    }

    @Override
    public void checkWifiInfo() {
        WifiManager wifiMgr = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Rows are added only when Wi-Fi is enabled, its state reads ENABLED and DHCP info exists;
        // otherwise nothing is added and no row reports the absence.
        if (wifiMgr != null && wifiMgr.isWifiEnabled()){
            int wifi_state = wifiMgr.getWifiState();
            if (wifi_state == WifiManager.WIFI_STATE_ENABLED){
                DhcpInfo infoDhcp = wifiMgr.getDhcpInfo();
                if (infoDhcp != null) {
                    // Each of the five rows is marked ok, so its value shows in green; DhcpInfo
                    // holds the addresses as ints and intToIP turns each into dotted form.
                    HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,new InfoUtilities.Info(R.string.info_net_address,intToIP(infoDhcp.ipAddress),true));
                    HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,new InfoUtilities.Info(R.string.info_net_mask,intToIP(infoDhcp.netmask),true));
                    HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,new InfoUtilities.Info(R.string.info_net_gateway,intToIP(infoDhcp.gateway),true));
                    HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,new InfoUtilities.Info(R.string.info_net_dns1,intToIP(infoDhcp.dns1),true));
                    HANDLER.sendMessage(InfoHandler.INFO_HANDLER_ID_ADD,new InfoUtilities.Info(R.string.info_net_dns2,intToIP(infoDhcp.dns2),true));
                }
            }
        }
    }

    @Override
    /**
     * Receive click for multiple buttons in multiples cases.
     * @param view view clicked
     */
    public void onClickButton(View view){
        if(view.getId() == R.id.infoBack){
            onBackPressed();
        } else if(view.getId() == R.id.infoBrowser){
            // Kiosk mode is stopped before the browser intent is sent. Any exception, such as no
            // app handling the URL, is logged, and kiosk mode is not restarted here.
            try {
                stopKioskMode();
                Intent intent = new Intent();
                intent.setData(Uri.parse(Settings.getInstance().getCore().getUrl()));
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            } catch (Exception e) {
                Logger.e(this, "onClickButton", "Error opening browser", e);
            }
        } else if(view.getId() == R.id.infoBtnData){
            loadInfo();
        } else if(view.getId() == R.id.infoBtnFile){
            // The first char picks player 'P' or temporary 'T' files, the second 'C' or theme 'T',
            // so the four file buttons cover each combination.
            loadFiles('P','C');
        } else if(view.getId() == R.id.infoBtnFileTheme){
            loadFiles('P','T');
        } else if(view.getId() == R.id.infoBtnTemp){
            loadFiles('T','C');
        } else if(view.getId() == R.id.infoBtnTempTheme){
            loadFiles('T','T');
        } else if(view.getId() == R.id.infoBtnSettings){
            // The outcome returns to onActivityResult under request code 5002.
            startActivityForResult(new Intent(this, ActivitySettings.class),5002);
        } else if(view.getId() == R.id.infoBtnCameras){
            loadCameras();
        } else if(view.getId() == R.id.infoBtnUSBs){
            loadUSBs();
        }
    }

    /**
     * Load all information in a background thread
     */
    public void loadInfo(){
        Logger.m(this,"loadInfo","Initialize data Information");
        // Each loader starts its own thread and returns at once; loads started close together run
        // in parallel, and their messages queue on the handler in the order each thread posts
        // them.
        Thread task = new Thread(){
            public void run() {
                infoUtilities.loadInfo();
            }
        };
        task.start();
    }

    /**
     * Load files info
     * @param mode files to search: 'P' player or 'T' temporary
     * @param from 'C' or 'T' (theme)
     */
    public void loadFiles(char mode, char from){
        Logger.m(this,"loadFiles","Initialize file data mode " + mode + " from " + from);
        Thread task = new Thread(){
            public void run() {
                infoUtilities.loadFiles(mode, from);
            }
        };
        task.start();
    }

    /**
     * Load camaras info
     */
    public void loadCameras() {
        Logger.m(this,"loadCameras","Initialize Camera Information");
        Thread task = new Thread(){
            public void run() {
                infoUtilities.loadCameras();
            }
        };
        task.start();
    }

    /**
     * Load USBs info
     */
    public void loadUSBs() {
        Logger.m(this,"loadUSBs","Initialize USB Information");
        Thread task = new Thread(){
            public void run() {
                // Unlike the other loaders, this one passes the activity to InfoUtilities.
                infoUtilities.loadUSBs(ActivityInfo.this);
            }
        };
        task.start();
    }

    /**
     * Convert INT address IP to string representation
     * @param i integer representation in stored in little-endian format
     * @return string IP address
     */
    private String intToIP(int i) {
        return ( i & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF ) ;
    }

    @Override
    int getLayoutId() { return R.layout.activity_info; }
}
