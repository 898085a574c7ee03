/*
 * Runs the main signage screen. It keeps the live instance in a static field, hosts the zone views
 * and overlay dialogs, and sends keys, barcodes and touches either to the menu or to an external
 * web app. init runs when initialisation finishes. It redirects to activation or initialisation
 * when required data or steps are missing. Otherwise it links this activity to the player, config,
 * settings, scanner, volume, pending-action and timer controllers, and pause and onDestroy undo
 * most of those links. Status flags and debug text are never applied to views directly: the show*
 * methods and checkTime post typed messages through HANDLER, and handlerMessage updates the views.
 */
package es.garriren.netip.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.EventsController;
import es.garriren.netip.controllers.ExternalAppInactivityController;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.controllers.VolumeController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigCore;
import es.garriren.netip.entities.config.ConfigWebApp;
import es.garriren.netip.listeners.ScannerCodeListener;
import es.garriren.netip.listeners.ScreenSaverListener;
import es.garriren.netip.plugins.serial_port.SerialPortService;
import es.garriren.netip.service_tasks.InitProcessAsync;
import es.garriren.netip.service_tasks.ServerBroadcast;
import es.garriren.netip.service_tasks.UpdateCore;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.service_tasks.current_sync.CurrentSyncChecker;
import es.garriren.netip.service_tasks.receivers.CheckRunningReceiver;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Migrations;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.SystemCommandActions;
import es.garriren.netip.utils.Utilities;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ActivityDisplay extends ActivityBase implements TimerController.TimerControllerInterface, ScannerCodeListener.ScannerCodeInterface, Settings.SettingsObserver {

    /**
     * Static reference to the live instance. onCreate finishes any earlier instance that is not
     * already finishing before taking this over, and onDestroy clears it only if it still points
     * at the instance being destroyed.
     */
    private static ActivityDisplay display;
    /**
     * Message ids for HANDLER. Each id selects one branch in handlerMessage and fixes the type of
     * msg.obj that branch reads: a Boolean for the image flags, and a String[] or nothing for the
     * debug text.
     */
    private static final int DISPLAY_HANDLER_ID_SHOW_IMAGE_NO_EVENTS = 1003;
    private static final int DISPLAY_HANDLER_ID_SHOW_IMAGE_PENDING_ACTIONS = 1004;
    private static final int DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD = 1005;
    private static final int DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD_THEME = 1006;
    private static final int DISPLAY_HANDLER_ID_ZONES_IN_MAIN = 1007;

    /**
     * Content update task started at the end of init; kept in a field so onDestroy can remove it
     * from TimerController.
     */
    UpdateCurrentSync updateCurrentsync;
    /**
     * Active web app configuration, or null when there is none. It gates launchWebApp and
     * isActiveWebApp, and the touch listener installed by setWebApp reads it at the moment of each
     * touch.
     */
    private ConfigWebApp webAppConfig;

    /**
     * Returns the most recently created instance, or null after it has been destroyed if no newer
     * one replaced it.
     */
    public static ActivityDisplay getInstance() {
        return display;
    }

    public ActivityDisplay() {
        super();
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_display;
    }

    @Override
    void handlerMessage(Message msg) {
        // Each image branch shows its view only when both the posted flag and the matching core
        // config switch are true; in every other case the view is set to GONE.
        switch (msg.what) {
            case DISPLAY_HANDLER_ID_SHOW_IMAGE_NO_EVENTS:
                // El parametro msg.obj es boolean
                boolean visible = (boolean) msg.obj && Config.getInstance().getCore().showImageNoEvents();
                findViewById(R.id.textNoEvents).setVisibility(visible?View.VISIBLE:View.GONE);
                break;
            case DISPLAY_HANDLER_ID_SHOW_IMAGE_PENDING_ACTIONS:
                // El parametro msg.obj es boolean
                visible = Config.getInstance().getCore().showImagePending() && (boolean) msg.obj;
                findViewById(R.id.btnPending).setVisibility(visible?View.VISIBLE:View.GONE);
                break;
            case DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD:
                // El parametro msg.obj es boolean
                ConfigCore userCoreConfig = Config.getInstance().getCore();
                visible = (boolean) msg.obj && userCoreConfig.showImageErrorDownload();
                findViewById(R.id.textErrorDownloading).setVisibility(visible?View.VISIBLE:View.GONE);
                break;
            case DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD_THEME:
                // El parametro msg.obj es boolean
                userCoreConfig = Config.getInstance().getCore();
                visible = (boolean) msg.obj && userCoreConfig.showImageErrorDownloadTheme();
                findViewById(R.id.textErrorDownloadingTheme).setVisibility(visible?View.VISIBLE:View.GONE);
                break;
            case DISPLAY_HANDLER_ID_ZONES_IN_MAIN:
                // In debug mode the two views are filled from the two-element array. Outside debug
                // mode they are only hidden and msg.obj is never read, so this id can be posted
                // without a payload.
                TextView debugTxt = findViewById(R.id.textZonesInMain);
                TextView debugTxt2 = findViewById(R.id.textDebugExtra);
                if (Settings.getInstance().isModeDebug()) {
                    // El parametro msg.obj es un array de String (1- REPRODUCIENDOSE 2- MENSAJE-DEBUG)
                    String[] values = (String[]) msg.obj;
                    debugTxt.setText(values[0]);
                    debugTxt2.setText(values[1]);
                    // Both debug views always change visibility together, so checking the first
                    // one is enough for both.
                    if (debugTxt.getVisibility() == View.GONE) {
                        debugTxt.setVisibility(View.VISIBLE);
                        debugTxt2.setVisibility(View.VISIBLE);
                    }
                } else if (debugTxt.getVisibility() == View.VISIBLE) {
                    debugTxt.setVisibility(View.GONE);
                    debugTxt2.setVisibility(View.GONE);
                }
                break;
        }
    }

    ////////////////////////////////////////////// ACTIVITY ///////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(this, "onCreate", "initialize display activity at " + Constants.SIMPLE_DATE_FORMAT.format(new Date()) + "@" + TimeZone.getDefault().getID() + "." + ((display != null) ? " Previous display loaded !!" : ""));
        // Only one display should run at a time, so a previous instance still alive is finished
        // before the static reference moves to this one.
        if (display != null && !display.isFinishing()) {
            display.finish();
            Logger.w(this, "onCreate", "Call to finish for previous display.");
        }
        display = this;
        final View view = findViewById(R.id.principal);
        // Any click on the main area restarts the screen saver. The web app touch listener reaches
        // this through performClick as well.
        view.setOnClickListener(v -> ScreenSaverListener.RESTART());
        // The focus highlight API exists only from Android 8.0 (API 26), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setDefaultFocusHighlightEnabled(false);
        // The pending button opens the pending-actions dialog, which showDialog fills from
        // PendingController.
        findViewById(R.id.btnPending).setOnClickListener(v -> showDialog(R.layout.dialog_pending, R.string.display_image_pending));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String log = "onActivityResult: " + requestCode + " - " + resultCode;
        // ActivityInfo.INFO_REQUEST is the request code used when opening ActivityInfo from the
        // menu. Only an OK result with callClear set leads to the restore screen.
        if (requestCode == ActivityInfo.INFO_REQUEST && resultCode == RESULT_OK && data != null && data.getBooleanExtra("callClear", false)) {
            Logger.i(this, log, "Call to Restore Activity and close display.");
            startActivity(new Intent(ActivityDisplay.this, ActivityRestore.class));
            finish();
            return;
        } else if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                Logger.d(this, log, "BLUETOOTH has been enabled.");
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Controllers are unlinked before the base class pauses.
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Timers are removed and the player is cleared before the static reference is released, so
        // no timer keeps calling into a destroyed activity.
        if (updateCurrentsync != null)
            TimerController.REMOVE(updateCurrentsync);
        TimerController.REMOVE(this);
        PlayerController.CLEAR();
        if (display == this)
            display = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////// KEYS EVENTS ///////////////////////////////////////////

    /**
     * Metodo para capturar el evento despachado por una tecla (key event). Se da la posibilidad de interceptar teclas
     * antes de enviar el evento al menu del sistema (o a onKeyDown)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The scanner listener gets first look at every key event, so scanner input is consumed
        // before menu keys or onKeyDown see it.
        if (ScannerCodeListener.getInstance() != null && ScannerCodeListener.getInstance().dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.d(this, "onKeyDown", " KEY DETECTED !!! --> " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_INFO:
                Reports.getInstance().makeReport().setEventCategory(Reports.REPORT_CATEGORIES.DEVICE_INPUT)
                        .setEventAction(Reports.REPORT_ACTIONS.RECEIVED)
                        .setEventLabel("TV_INFO")
                        .setEventValue(String.valueOf(keyCode))
                        .send();
                // The info key flips debug mode and then still passes the key to the base class.
                Settings.getInstance().getCore().setModeDebug(!Settings.getInstance().isModeDebug());
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_GUIDE:
                // There is no break here: after the report this case falls through into
                // MENU/SETTINGS, so the guide key also opens the menu.
                Reports.getInstance().makeReport().setEventCategory(Reports.REPORT_CATEGORIES.DEVICE_INPUT)
                        .setEventAction(Reports.REPORT_ACTIONS.RECEIVED)
                        .setEventLabel("TV_GUIDE")
                        .setEventValue(String.valueOf(keyCode))
                        .send();
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                // The menu opens only when no view with id themeMain is present, which keeps a
                // second menu from stacking on an open dialog.
                if (findViewById(R.id.themeMain) == null)
                    showDialog(R.layout.dialog_menu_options, 0);
                else
                    Logger.d(this, "onKeyDown", "Menu visible");
                break;
            // For this key code only ACTION_DOWN is acted on. It is reported under the TV_GUIDE
            // label and then opens the menu like MENU does.
            case 131072:
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return super.onKeyDown(keyCode, event);
                Reports.getInstance().makeReport().setEventCategory(Reports.REPORT_CATEGORIES.DEVICE_INPUT)
                        .setEventAction(Reports.REPORT_ACTIONS.RECEIVED)
                        .setEventLabel("TV_GUIDE")
                        .setEventValue(String.valueOf(keyCode))
                        .send();
                if (findViewById(R.id.themeMain) == null)
                    showDialog(R.layout.dialog_menu_options, 0);
                else
                    Logger.d(this, "onKeyDown", "Menu visible");
                break;
            default:
                // Keys not handled above are offered to the scanner first; if it does not take
                // them, the base class handles them.
                if (ScannerCodeListener.getInstance() != null && ScannerCodeListener.getInstance().eventFromScanner(event))
                    return true;
                else
                    return super.onKeyDown(keyCode, event);
        }
        // Every handled case that reaches this point consumes the key.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back works as a toggle: with no dialog open it shows the menu, otherwise it removes the
        // open dialog from the desktop.
        FrameLayout viewMenu = findViewById(R.id.themeMain);
        if (viewMenu == null) {
            showDialog(R.layout.dialog_menu_options, 0);
            Logger.d(this, "onBackPressed", "Menu visible");
        } else {
            RelativeLayout desktop = findViewById(R.id.desktop);
            if (desktop == null)
                return;
            desktop.removeView(viewMenu);
        }
    }

    /////////////////////////////////////////////// PERMISSIONS ///////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 202 rechecks the overlay permission: if it is still missing, the permissions screen
        // opens; if it is granted, the web app launch is retried without a barcode. Below API 23
        // nothing happens for this code.
        if (requestCode == 202) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    Logger.w(this, "onRequestPermissionResult", "No permission can draw Overlays. Call for Permissions Activity.");
                    startActivity(new Intent(this, ActivityPermissions.class));
                } else {
                    launchWebApp(null);
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    ///////////////////////////////////////////// OTHERS /////////////////////////////////////////////////////

    @Override
    public void setWebApp(ConfigWebApp config) {
        // Desactivar WebApp
        if (config == null) {
            // Disabling drops the touch listener so touches stop launching the app; further null
            // calls when already disabled change nothing.
            if (webAppConfig != null) {
                Logger.i(this, "setWebApp", "Disable webapp");
                webAppConfig = null;
                findViewById(R.id.principal).setOnTouchListener(null);
            }
        }
        // Activar WebApp
        else {
            // Si no habia webapp activa asignamos el listener de toque
            if (this.webAppConfig == null) {
                // The listener is installed only on the change from no web app to one, so repeated
                // configs never stack listeners. Because it reads the webAppConfig field on each
                // touch, later configs take effect without reinstalling it. Only ACTION_UP
                // launches, and returning false leaves the event to default handling.
                findViewById(R.id.principal).setOnTouchListener((v, event) -> {
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    Reports.getInstance().makeReport().setEventCategory(Reports.REPORT_CATEGORIES.DEVICE_INPUT)
                            .setEventAction(Reports.REPORT_ACTIONS.RECEIVED)
                            .setEventLabel("INIT_TOUCH_SCREEN")
                            .setEventValue(webAppConfig.getTargetPackage())
                            .addExtra("InactivityTime", webAppConfig.getActiveScreen())
                            .send();
                    launchWebApp(null);
                    // performClick runs the click listener set in onCreate, which restarts the
                    // screen saver after the launch.
                    findViewById(R.id.principal).performClick();
                    return false;
                });
            }
            // Computed before the field is overwritten. The first activation always counts as a
            // change, and later ones depend on ConfigWebApp.equals.
            boolean hasChanged = webAppConfig == null || !webAppConfig.equals(config);
            this.webAppConfig = config;
            Logger.i(this, "setWebApp", "Activate webapp [" + webAppConfig.getTargetPackage() + "]");
            // Si ha cambiado la configuracion y debe iniciarse desde el principio, la lanzamos
            if (hasChanged && webAppConfig.mustStartFromTheBeginning())
                launchWebApp(null);
        }
    }

    @Override
    public boolean launchWebApp(String barcode) {
        // Si no hay valor por defecto para la aplicacion externa salimos
        if (webAppConfig == null)
            return false;
        // Si el barcode esta establecido y la webapp no admite ser lanzada por eventos de teclado
        if (barcode != null && barcode.length() > 0 && !webAppConfig.canInputKeyEventCallWebApp())
            return false;

        // Si el overlay esta desactivado como permiso, redireccionamos a los ajustes
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.canDrawOverlays(this)) {
            // Como no tenemos permisos vamos a pedirlos
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 202);
            // The permission screen reports back to onActivityResult with request code 202.
            return false;
        }
        // Recuperamos el intent de lanzamiento de la aplicacion
        PackageManager pm = getPackageManager();
        // The launch intent is only used to learn the activity class; a fresh ACTION_MAIN intent
        // aimed at that component is what gets started.
        Intent startApp = pm.getLaunchIntentForPackage(webAppConfig.getTargetPackage());
        if (startApp == null || startApp.getComponent() == null) {
            Logger.e(this, "launchWebApp", "Error getting class launch for package [" + webAppConfig.getTargetPackage() + "]");
            return false;
        }
        // The running state picks how a barcode is delivered. If the process is not running, the
        // barcode goes as the DEVICE_INPUT launch extra; if it is running, the app is started and
        // the barcode is then broadcast. The same barcode never goes both ways.
        final boolean isRunning = new SystemCommandActions().isProcessRunning(webAppConfig.getTargetPackage());
        // Lanzamos el aplicativo
        String className = startApp.getComponent().getClassName();
        Intent nsignService = new Intent(Intent.ACTION_MAIN);
        nsignService.setComponent(new ComponentName(webAppConfig.getTargetPackage(), className));
        if (!isRunning && barcode != null && barcode.length() > 0) {
            Logger.i(this, "launchWebApp", "Insert barcode [" + barcode + "] in intent launch.");
            nsignService.putExtra("DEVICE_INPUT", barcode);
        }
        startActivity(nsignService);
        // Si ya esta corriendo utilizamos la comunicacion por broadcast
        if (isRunning && barcode != null && barcode.length() > 0) {
            // A broadcast failure is only logged and does not change the returned value.
            try {
                Logger.i(this, "launchWebApp", "Send barcode [" + barcode + "] to webapp by service.");
                Intent intent = new Intent();
                intent.setAction("es.garriren.webapp.BROADCAST_COMM_DISPLAY");
                intent.putExtra("action", "webappBarcode");
                intent.putExtra("value", barcode);
                sendBroadcast(intent);
            } catch (Exception e) {
                Logger.e(this, "launchWebApp", "Error sending barcode [" + barcode + "] to webapp", e);
            }
        }
        // Si debemos activar el control de inactividad de la aplicacion
        if (webAppConfig.getActiveScreen() > 0 && webAppConfig.isModeNsignController())
            ExternalAppInactivityController.START(this, webAppConfig.getActiveScreen(), webAppConfig.mustCloseTargetWhenReturn());
        return true;
    }

    @Override
    public void showImageNoEvents(boolean visible) {
        // Each show* method posts its flag to HANDLER instead of touching the view; handlerMessage
        // also applies the matching core config switch.
        HANDLER.sendMessage(DISPLAY_HANDLER_ID_SHOW_IMAGE_NO_EVENTS, visible);
    }

    @Override
    public void showImagePendingActions(boolean visible) {
        HANDLER.sendMessage(DISPLAY_HANDLER_ID_SHOW_IMAGE_PENDING_ACTIONS, visible);
    }

    @Override
    public void showImageErrorDownloading(boolean visible) {
        HANDLER.sendMessage(DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD, visible);
    }

    @Override
    public void showImageErrorDownloadingTheme(boolean visible) {
        HANDLER.sendMessage(DISPLAY_HANDLER_ID_SHOW_IMAGE_ERROR_DOWNLOAD_THEME, visible);
    }

    @Override
    public void checkTime() {
        // Timer callback. The debug text is built here and posted. Outside debug mode
        // getDebugMessages returns null and the handler only hides the debug views.
        HANDLER.sendMessage(DISPLAY_HANDLER_ID_ZONES_IN_MAIN, getDebugMessages());
    }

    @Override
    public TimerController.STATUS getStatus() {
        // Always reports running to TimerController.
        return TimerController.STATUS.running;
    }

    @Override
    public void updateConfig(Config config) {
        // A null config clears the scanner configuration and disables the web app, which also
        // removes its touch listener.
        super.updateConfig(config);
        ScannerCodeListener.getInstance().setConfig(config == null ? null : config.getScanner());
        setWebApp(config != null ? config.getWebApp() : null);
    }

    @Override
    public void codeRead(String barcode) {
        String TAG = "codeRead[" + barcode + "]";
        // A scanned NSIGN.SETTINGS code opens the menu unless a dialog is already open. Any other
        // code, including null, goes to launchWebApp, whose false result is ignored here.
        if (barcode != null && barcode.equals("NSIGN.SETTINGS")) {
            Logger.i(this, TAG, "Detected code for open settings.");
            if (findViewById(R.id.themeMain) == null)
                showDialog(R.layout.dialog_menu_options, 0);
            else
                Logger.d(this, TAG, "Menu visible");
        } else
            launchWebApp(barcode);
    }

    @Override
    public void updateSettingsValues(Object coreConfig) {
        // Only core settings are handled. Debug mode registers this timer with 1000, 1000.
        // Otherwise the timer is removed and an empty message hides the debug views. init calls
        // TimerController.ADD(this) just before this method, so outside debug mode that
        // registration is removed at once and checkTime runs only in debug mode.
        if (coreConfig instanceof Settings.CoreConfig) {
            if (Settings.getInstance().isModeDebug())
                TimerController.ADD(this, 1000, 1000);
            else {
                TimerController.REMOVE(this);
                HANDLER.sendMessage(DISPLAY_HANDLER_ID_ZONES_IN_MAIN);
            }
            // The player is told of the debug change only when an instance exists.
            if (PlayerController.GET_INSTANCE() != null)
                PlayerController.GET_INSTANCE().updateModeDebug();
        }
    }

    /**
     * Metodo que se ejecuta al finalizar la ActivityInit. En esta parte se inicializan
     * los documentos, status, temporizadores, etc.
     */
    @Override
    protected void init() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The license check and migrations run before Settings.reload, so the reload sees migrated
        // preferences.
        String license = NsignApplication.checkLicense(preferences.getString("license", ""));
        new Migrations().migrate(preferences, license);
        Settings.reload();
        // Sino tenemos el device_id o el apyKey salimos de aqui
        if (Constants.PLAYER_ID.length() == 0 || Constants.API_KEY.length() == 0) {
            Intent intent = new Intent(this, ActivityActivation.class);
            intent.setFlags(608305152);
            startActivity(intent);
            finish();
            return;
        }
        // Si la inicializacion no ha finalizado, pasamos por ActivityInit y salimos de ActivityDisplay
        if (!InitProcessAsync.IS_FINISHED()) {
            Intent intent = new Intent(this, ActivityInit.class);
            intent.setFlags(608305152);
            startActivity(intent);
            finish();
            return;
        }
        // Work on views must happen on the main looper. When called from another thread, init
        // posts itself there and returns. The rerun repeats the license, migration and redirect
        // steps above before reaching the view setup.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.i(this, "init", "START INIT DISPLAY  [NOT MAIN THREAD!! LAUNCH RUN ON UI]");
            runOnUiThread(this::init);
            return;
        }
        Logger.i(this, "init", "START INIT DISPLAY");
        // Old zones and the player binding are cleared before the player is linked to this
        // activity again.
        clearAllViews();
        PlayerController.SET_DISPLAY_INTERFACE(this);

        Config.addObserver(this);
        // After registering as a config observer, the current config is applied once directly so
        // scanner and web app settings take effect now.
        updateConfig(Config.getInstance());

        // Finalizamos las tareas de control externo de aplicativos
        ExternalAppInactivityController.STOP(this);
        // Escuchar eventos del código
        ScannerCodeListener.getInstance().addObserver(this);
        // Reproducir videos
        PlayerController.GET_INSTANCE().updateVideo();
        // Iniciamos el controlador de eventos
        EventsController.getInstance().clear();
        // Events are cleared before the controller is added to the timer again, so stale events
        // from an earlier run are not replayed.
        TimerController.ADD(EventsController.getInstance());
        // Iniciamos por si se ha liquidado el salva pantallas
        ScreenSaverListener.RESTART();
        // Iniciar el control del volumen manejado desde servidor
        VolumeController.init(this);
        if (VolumeController.getInstance() != null)
            VolumeController.getInstance().setDisplayInterface(this);
        // Iniciar el controlador de tareas pendientes
        PendingController.getInstance().setDisplayInterface(this);
        // Activar test rutinario.
        TimerController.ADD(this);
        // Leer configuracion del sistema y aplicar cambios
        Settings.addObserver(this);
        // Current settings are applied at once; this also decides whether the checkTime timer
        // added just above stays registered.
        updateSettingsValues(Settings.getInstance().getCore());
        // Programador de la tarea de actualizacion de contenidos desde CurrentSync
        updateCurrentsync = UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).forceInterrupt()
                .setDisplayInterface(this);
        // The task is obtained with forceInterrupt and linked to this display before it starts.
        updateCurrentsync.start(null, this);
        // Añadimos el puerto serie como observador de la config
        Config.addObserver(SerialPortService.getInstance());
        // The serial port service is registered as a config observer and given the current config
        // right away.
        SerialPortService.getInstance().updateConfig(Config.getInstance());
    }

    /**
     * Metodo qie se ejecuta cuando la aplicacion pasa al background. Se para la reproduccion de todos los media en ejecucion,
     * el timer que comprueba cambios en los documentos y scripts y el salvaPantallas.
     */
    private void pause() {
        // Unlinks what init linked: the timer, the volume and pending display interfaces, the
        // theme interface, the player and the screen saver.
        TimerController.REMOVE(this);
        if (VolumeController.getInstance() != null)
            VolumeController.getInstance().setDisplayInterface(null);
        PlayerController.CLEAR();
        ScreenSaverListener.STOP();
        PendingController.getInstance().setDisplayInterface(null);
        ThemeController.setInterface(null);
    }

    ///////////////////////////////////////////////// VIEWS CONTROLLER ///////////////////////////////////////

    /**
     * Metodo para quitar todas las views de la pantalla
     */
    public void clearAllViews() {
        // Desvincula el medio del documento y la vista
        PlayerController.CLEAR();
        // Removes every child of the principal layout, which getDebugMessages counts as zones; a
        // failure is logged and not rethrown.
        try {
            // Borramos todas las Zones de la apliccion cuando las elimina debería liberar la memoria
            RelativeLayout desktop = findViewById(R.id.principal);
            desktop.removeAllViews();
        } catch (Exception e) {
            Logger.e(this, "clearAllViews", "exception", e);
        }
    }

    /**
     * Metodo que muestra un dialog options con un nuevo contenido. El layout recibido es el que se añade
     * en el dialog.
     *
     * @return newLayout
     */
    public FrameLayout showDialog(int layout, int title) {
        // Inflates the layout with no parent and adds it to the desktop with MATCH_PARENT size and
        // zero margins, over whatever is shown. Earlier dialogs are not removed here; callers
        // remove them first.
        RelativeLayout desktop = findViewById(R.id.desktop);
        FrameLayout newLayout = (FrameLayout) getLayoutInflater().inflate(layout, null);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lparams.leftMargin = 0;
        lparams.topMargin = 0;
        desktop.addView(newLayout, lparams);
        if (layout == R.layout.dialog_menu_options) {
            // Establecer visibilidad de los botones
            ConfigCore userCoreConfig = Config.getInstance().getCore();
            // The modules button appears only when the core config lists extra modules, and the
            // pending button only when at least one pending action exists.
            newLayout.findViewById(R.id.menuModules).setVisibility(userCoreConfig != null && userCoreConfig.getModulesExtra().length != 0 ? View.VISIBLE : View.GONE);
            newLayout.findViewById(R.id.menuPending).setVisibility(PendingController.getInstance().getNum() > 0 ? View.VISIBLE : View.GONE);
        } else if (layout == R.layout.dialog_pending) {
            // Cargar las acciones pendientes a ese layout
            LinearLayout layoutButtons = newLayout.findViewById(R.id.themeButtons);
            PendingController.getInstance().loadIntoLayout(layoutButtons);
        } else if (layout == R.layout.dialog_modules) {
            LinearLayout layoutButtons = newLayout.findViewById(R.id.themeButtons);
            loadModules(layoutButtons);
        }
        // The theme is applied after the content is loaded, with the title resource id (0 for the
        // plain menu).
        ThemeController.getInstance().applyToMainLayout(newLayout, title);
        return newLayout;
    }

    /**
     * Este metodo se ejecuta para cargar los modulos extras que dispone el dispositivo
     *
     * @param layoutButtons Layout donde añadiremos los botones
     */
    private void loadModules(LinearLayout layoutButtons) {
        // Returns without buttons when there is no core config, no module list or no package
        // manager.
        ConfigCore userCoreConfig = Config.getInstance().getCore();
        if (userCoreConfig == null)
            return;
        List<String> packageToSearch = Arrays.asList(userCoreConfig.getModulesExtra());
        if (packageToSearch.size() == 0)
            return;
        PackageManager pm = getPackageManager();
        if (pm == null) {
            Logger.w(this, "loadModules", "No package manager available.");
            return;
        }

        try {
            // One button is added per enabled installed application whose package name is in the
            // module list, in PackageManager order. Listed packages that are missing or disabled
            // get no button, and duplicates in the list still yield one button per app. The
            // package name goes into the button tag, which onClickButton reads to launch it.
            for (ApplicationInfo packageInfo : pm.getInstalledApplications(0)) {
                if (packageInfo.enabled && packageToSearch.contains(packageInfo.packageName)) {
                    Button button = new Button(this);
                    button.setText(pm.getApplicationLabel(packageInfo));
                    button.setCompoundDrawablesWithIntrinsicBounds(pm.getApplicationIcon(packageInfo), null, null, null);
                    button.setTag(packageInfo.packageName);
                    layoutButtons.addView(button);
                }
            }
        } catch (Exception e) {
            // An exception stops the scan; buttons added before it stay in the layout.
            Logger.e(this, "loadModules", "searching modules extra", e);
        }
    }

    /**
     * Metodo para obtener el texto con el nivel de zonas cargadas
     *
     * @return String[] messages --> Mensajes para mostrar por debug
     */
    private String[] getDebugMessages() {
        // Returns null outside debug mode; callers and handlerMessage rely on that.
        String[] messages = null;
        if (Settings.getInstance().isModeDebug()) {
            messages = new String[2];
            // Obtener nivel cargado
            RelativeLayout main = findViewById(R.id.principal);
            int zones = main.getChildCount();
            int media = 0, fill = 0, iframes = 0;
            for (int i = 0; i < zones; i++) {
                ViewGroup zone = (ViewGroup) main.getChildAt(i);
                media += zone.getChildCount();
                for (int m = 0; m < zone.getChildCount(); m++) {
                    ViewGroup mediumDocument = (ViewGroup) zone.getChildAt(m);
                    fill += mediumDocument.getChildCount();
                    // Incluir el contenido de los iframe (no se reproduce)
                    for (int f = 0; f < mediumDocument.getChildCount(); f++)
                        iframes += ((ViewGroup) mediumDocument.getChildAt(f)).getChildCount();
                }
            }
            // Leading levels are shown only when they exceed one. For example, zones=2, media=4,
            // fill=5, iframes=1 gives "2/4/5/1"; zones=1, media=1, fill=3, iframes=0 gives "3/0";
            // zones=1, media=2 gives "2/fill/iframes".
            String levels = (zones > 1 ? zones + "/" : "") + ((zones > 1 || media > 1) ? media + "/" : "") + fill + "/" + iframes;
            messages[0] = String.format(Locale.getDefault(), "THERE ARE %s CHARGED ZONES/RESOURCES\n%s\n%s", levels, new Utilities().showLogMemory("U/M (A)"), PlayerController.GET_INSTANCE().getTextDebug());
            // The first two talk ports are joined as "a/b" in the second debug line.
            Integer[] ports = TalkService.getInstance().getPorts();
            ConnectivityController.DeviceNetwork deviceNetworkConnected = ConnectivityController.getInstance().getDeviceNetworkConnected();
            Config currentConfig = Config.getInstance();
            messages[1] = String.format(Locale.getDefault(), "broadcastPort:%d (%s), talkPorts:%s, watch:%s, serverHTTP:%d, connectivity: %s",
                    ServerBroadcast.getPort(), ServerBroadcast.isRunning() ? "running" : "stopped",
                    ports[0] + "/" + ports[1],
                    !WatchService.isRunning() ? "stopped" : "running",
                    currentConfig.getServerHTTP().getServerPort(),
                    deviceNetworkConnected == null ? "disconnected" : deviceNetworkConnected.getName() + "/" + deviceNetworkConnected.getIp());
        }
        return messages;
    }

    //////////////////////////////////////////// MENU DIALOG ///////////////////////////////////////////////

    @Override
    public void onClickButton(View buttonClicked) {
        // Reseteamos el salva pantallas
        ScreenSaverListener.RESTART();
        // Buttons act only while a dialog is open. The dialog is removed first, but currentLayout
        // still refers to it, and its tag (the menu button id that opened it) tells dialogConfirm
        // which dialog was answered. With no tag or a pending tag, confirm runs and cancel removes
        // the PendingAction stored on the pressed button.
        FrameLayout currentLayout = findViewById(R.id.themeMain);
        if (currentLayout == null)
            return;
        // Quitamos el layout de la pantalla
        RelativeLayout desktop = findViewById(R.id.desktop);
        desktop.removeView(currentLayout);
        // Apariencia y funcionalidades por defecto del Menú
        if (buttonClicked.getId() == R.id.menuSystem) {
            // Opens the system settings, trying the two given settings packages.
            new SystemCommandActions().openApp(this, new String[]{"com.android.settings", "com.android.tv.settings"}, null);
        }
        // Muestra un popup con los modulos extra
        else if (buttonClicked.getId() == R.id.menuModules) {
            // Tagging the new dialog with the pressed menu id lets a later confirm or cancel know
            // its origin.
            currentLayout = showDialog(R.layout.dialog_modules, R.string.theme_button_modules);
            currentLayout.setTag(buttonClicked.getId());
        }
        // Muestra un popup con las acciones pendientes
        else if (buttonClicked.getId() == R.id.menuPending) {
            currentLayout = showDialog(R.layout.dialog_pending, R.string.display_image_pending);
            currentLayout.setTag(buttonClicked.getId());
        }
        // Ir a info
        else if (buttonClicked.getId() == R.id.menuInfo) {
            Intent intent = new Intent(this, ActivityInfo.class);
            // The result comes back to onActivityResult, where callClear leads to the restore
            // screen.
            startActivityForResult(intent, ActivityInfo.INFO_REQUEST);
        }
        // Activity de restore (restauración al modo provisión)
        else if (buttonClicked.getId() == R.id.menuRestore) {
            currentLayout = showDialog(R.layout.dialog_modal, R.string.dialog_title_restore);
            currentLayout.setTag(buttonClicked.getId());
        } else if (buttonClicked.getId() == R.id.menuReboot) {
            currentLayout = showDialog(R.layout.dialog_modal, R.string.dialog_title_reboot);
            currentLayout.setTag(buttonClicked.getId());
        } else if (buttonClicked.getId() == R.id.menuUpdateAPK) {
            // Starts the application update check from the menu.
            UpdateCore.execute(this, true);
        } else if (buttonClicked.getId() == R.id.menuCheckHashes) {
            // Lanzamos el proceso de chequeo de la sincronizacion
            new CurrentSyncChecker(null, this, false, true).start();
        } else if (buttonClicked.getId() == R.id.menuToggleModeDebug) {
            Settings.getInstance().getCore().setModeDebug(!Settings.getInstance().isModeDebug());
        } else if (buttonClicked.getId() == R.id.dialogConfirm) {
            // Si el dialogo no es el de acciones pendientes
            if (currentLayout.getTag() != null && ((int) currentLayout.getTag()) != R.id.menuPending) {
                // Activity de restore (restauración al modo provisión)
                if (((int) currentLayout.getTag()) == R.id.menuRestore) {
                    // Restore replaces this activity: the restore screen starts and the display
                    // finishes.
                    startActivity(new Intent(this, ActivityRestore.class));
                    finish();
                } else if (((int) currentLayout.getTag()) == R.id.menuReboot)
                    new SystemCommandActions().playerREBOOT(this);
            }
            // Acciones pendientes
            else if (buttonClicked.getTag() != null && buttonClicked.getTag() instanceof PendingController.PendingAction)
                ((PendingController.PendingAction) buttonClicked.getTag()).execute();
        } else if (buttonClicked.getId() == R.id.dialogCancel) {
            // Acciones pendientes
            if (buttonClicked.getTag() != null && buttonClicked.getTag() instanceof PendingController.PendingAction)
                ((PendingController.PendingAction) buttonClicked.getTag()).remove();
        } else if (buttonClicked.getTag() != null) {
            // Any other tagged button is a module; a String tag holds the package to launch.
            Object extraTag = buttonClicked.getTag();
            // MÓDULOS (SOLO teniendo en usuaro los modulos de la configuracion)
            if (extraTag instanceof String) {
                String appPackage = (String) extraTag;
                // An empty package is ignored.
                if (appPackage.length() == 0)
                    return;
                // Extras del intent (appPackage:extra1=value1;extra1=value1 (EJEMPLO))
                Map<String, String> extras = null;
                // Text after the first colon is read as key=value pairs separated by semicolons.
                // For example, "app.pkg:a=1;b=2" launches app.pkg with extras a=1 and b=2. A pair
                // without "=" is skipped, and "k=v=w" gives key k with value v=w.
                if (appPackage.contains(":")) {
                    extras = new HashMap<>();
                    String extraStr = appPackage.substring(appPackage.indexOf(":") + 1);
                    appPackage = appPackage.substring(0, appPackage.indexOf(":"));
                    for (String e : extraStr.split(";")) {
                        if(!e.contains("="))
                            continue;
                        extras.put(e.substring(0, e.indexOf("=")), e.substring(e.indexOf("=") + 1));
                    }
                }
                PackageManager manager = getPackageManager();
                // A package without a launch intent is logged and nothing is launched.
                Intent startApp = manager.getLaunchIntentForPackage(appPackage);
                if (startApp == null || startApp.getComponent() == null) {
                    Logger.d(this, "onClickButton", "No package for app '" + appPackage + "', maybe it isn't installed.");
                    return;
                }
                startApp.addFlags(872448032);
                // Extras are added only when at least one pair was parsed; "app.pkg:" launches
                // with none.
                if (extras != null && extras.size() > 0) {
                    for (Map.Entry<String, String> entry : extras.entrySet())
                        startApp.putExtra(entry.getKey(), entry.getValue());
                }
                startActivity(startApp);
                Logger.i(this, "onClickButton", "Launched app '" + appPackage + "'" + ((extras != null && extras.size() > 0) ? " with extras >> " + extras : "") + ".");
                // After launching, a CheckRunningReceiver alarm is scheduled with the configured
                // preventive time for controlled apps.
                new CheckRunningReceiver().launchPreventAlarm(this, Config.getInstance().getCore().getTimePreventiveAlarmWhenLaunchAppControlled());
            }
        }
    }

    /////////////////////////////////////////// GETTERS & SETTERS ////////////////////////////////////////

    public boolean isActiveScanner() {
        // True whenever a scanner listener instance exists, whether or not it has a scanner
        // config.
        return ScannerCodeListener.getInstance() != null;
    }

    public boolean isActiveWebApp() {
        // True while a web app config is active, as set by setWebApp.
        return webAppConfig != null;
    }
}
