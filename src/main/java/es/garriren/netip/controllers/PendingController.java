/*
 * Keeps a persistent queue of deferred device actions, APK installs and reboots, that wait for a
 * launch or cancel decision. Actions live in a concurrent map keyed by their creation-time id; the
 * constructor reloads that map from a JSON file and save() rewrites it after each change, or
 * clears the file and its directory once the map is empty. installApk and reboot add entries,
 * while execute(DataConnection) or an action's own execute and remove hand it to a new thread that
 * runs or drops it. After changes to the map, checkVisibility lets an attached DisplayInterface
 * show the pending-actions indicator only while entries remain.
 */
package es.garriren.netip.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PendingController {

    /**
     * One deferred action: its type, the literal shown in the pending list, and string attributes
     * (PATH, PATH_PENDING, PACKAGE, VERSION, CODE_NAME for APK installs). Gson serialises these
     * fields by name, so renaming one changes the saved file format.
     */
    public static class PendingAction {
        private long id;
        private String literal;
        private TYPE_ACTIONS type;
        private Map<String,String> data = new HashMap<>();

        private PendingAction(TYPE_ACTIONS t, String l) {
            // The id is both the map key and the identifier a remote request sends to
            // execute(DataConnection); two actions created in the same millisecond get the same
            // id, and the later put replaces the earlier entry.
            id = System.currentTimeMillis();
            type = t;
            literal = l;
        }

        /**
         * Returns this so installApk can chain several attribute writes after the constructor.
         */
        private PendingAction set(String attribute, String value) {
            data.put(attribute, value);
            return this;
        }

        /**
         * Because containsKey is tested rather than the value, a key stored with a null value
         * yields null, not defValue.
         */
        private String get(String attribute, String defValue) {
            return data.containsKey(attribute)? data.get(attribute) : defValue;
        }

        /**
         * The copy, save and install intent in executeAction run on this new thread, not on the
         * caller's, so the caller returns before the action has run.
         */
        public void execute() {
            new Thread() {
                @Override
                public void run() {
                    PendingController.getInstance().executeAction(PendingAction.this);
                }
            }.start();
        }

        /**
         * Removal also runs on its own thread; the map entry and its pending file are gone only
         * some time after this returns.
         */
        public void remove() {
            new Thread() {
                @Override
                public void run() {
                    PendingController.getInstance().removeAction(PendingAction.this);
                }
            }.start();
        }

        @Override
        public String toString() {
            return "{"
                    + getClass().getSimpleName()
                    + ".["
                    + "id:" + id
                    + ",type:" + type
                    + ",data:" + data
                    + "]}";
        }
    }

    public enum TYPE_ACTIONS {
        APK_INSTALL,
        REBOOT
    }

    /**
     * Created eagerly when the class loads, so the saved file is read once, before any caller can
     * use getInstance.
     */
    private static final PendingController instance = new PendingController();
    public static PendingController getInstance() {
        return instance;
    }

    /**
     * Concurrent because the threads started by execute and remove change it while UI or request
     * threads iterate or read it.
     */
    private ConcurrentMap<Long, PendingAction> map;
    private PendingController() {
        map = new ConcurrentHashMap<>();

        File file = new FileUtils().getFile(Constants.FILE_PENDING);
        if(file != null && file.exists()) {
            try {
                String data = new FileUtils().getFileData(file);
                // Only text shaped like a non-empty JSON object is parsed; for example "{}" has
                // length 2 and is rejected with a warning, leaving the empty map from the start of
                // the constructor.
                if (data != null && data.length() > 2 && data.startsWith("{") && data.endsWith("}")) {
                    // The TypeToken keeps the generic types so Gson builds Long keys and
                    // PendingAction values instead of plain maps.
                    Type typeDateMap = new TypeToken<ConcurrentMap<Long, PendingAction>>() {
                    }.getType();
                    map = (new Gson()).fromJson(data, typeDateMap);
                    // Gson returns null for blank input; the fallback keeps later map calls from
                    // failing on null.
                    map = (map == null)? new ConcurrentHashMap<Long, PendingAction>() : map;

                    Logger.i(this, "CONSTRUCTOR", "[" + map.size() + "] actions loaded");
                }else{
                    Logger.w(this, "CONSTRUCTOR", "Wrong data loaded -> " + data);
                }
            } catch (Exception e) {
                // A read or parse failure leaves map as the empty map assigned at the start, so
                // the queue starts empty.
                Logger.e(this, "CONSTRUCTOR", "error loading list file");
            }
            checkVisibility();
        }
    }

    private DisplayInterface displayInterface = null;
    private void checkVisibility() {
        // Reading the field once into a local means a concurrent setDisplayInterface(null) cannot
        // clear it between the null check and the call.
        DisplayInterface displayInterface = this.displayInterface;
        if(displayInterface != null) {
            displayInterface.showImagePendingActions((map.size() > 0));
        }
    }

    /**
     * With entries, the whole map is written as JSON; with none, the file is removed, then every
     * file in its parent directory and the directory itself.
     */
    protected void save() {
        FileUtils fu = new FileUtils();
        File source = fu.getFile(Constants.FILE_PENDING, true);
        if(map.size() > 0) {
            // Writing is abandoned, with only a log, when the parent directory is missing and
            // cannot be created.
            if(source.getParentFile() == null || (!source.getParentFile().exists() && !source.getParentFile().mkdirs())) {
                Logger.e(this, "save", "Can not create directory structure [" + source.getAbsolutePath() + "]");
                return;
            }

            try {
                fu.writeData(source, new Gson().toJson(map));
            } catch (Exception e) {
                Logger.e(this, "save", "Error saving pending actions", e);
            }
        }else{
            // If the old file cannot be deleted it is overwritten with the empty map's JSON, "{}",
            // which the constructor's length check rejects, so a reload still starts empty.
            if(source.exists() && !source.delete()){
                Logger.w(this, "save", "Can not delete old pending info.");
                try {
                    fu.writeData(source, new Gson().toJson(map));
                } catch (Exception e) {
                    Logger.e(this, "save", "Error saving pending actions", e);
                }
            }
            if(source.getParentFile() != null && source.getParentFile().exists()) {
                // listFiles returns null on an I/O error, hence the check; a file that fails to
                // delete, such as a non-empty subdirectory, is only logged and then the directory
                // delete fails too.
                File [] files = source.getParentFile().listFiles();
                if(files != null && files.length > 0) {
                    for (File file : files) {
                        if (!file.delete()) {
                            Logger.w(this, "save", "Can't delete file of pending directory (" + file.getName() + ")");
                        }
                    }
                }

                if(!source.getParentFile().delete()){
                    Logger.w(this, "save", "Can't delete pending directory");
                }
            }
        }
    }

    /**
     * Moves a file into the "pending" directory and returns the moved file. The source itself is
     * returned when it already lies under that directory, when the directory cannot be created or
     * when the copy fails; null gives null.
     */
    private File checkPath(File source) {
        if(source == null) {
            return null;
        }

        FileUtils fu = new FileUtils();
        String hierarchy = source.getAbsolutePath();

        File newDirectory = fu.getFile("pending", true);
        // This is a substring test on absolute paths, so any source path containing the pending
        // directory's path counts as already moved.
        if(hierarchy.contains(newDirectory.getAbsolutePath())) {
            return source;
        }

        if(!newDirectory.exists()){
            if(!newDirectory.mkdirs()){
                Logger.e(this, "checkPath", "Can not create directory [" + newDirectory.getAbsolutePath() + "]");
                return source;
            }
        }

        File newFile;
        int counter = 0;
        String prefix = "";
        // Finds a name not yet used in the directory. counter steps by two after the first pass,
        // so the names tried are name, 2_name, 4_name, 6_name and so on.
        do {
            if(counter++ > 0) {
                prefix = counter + "_";
                counter++;
            }

            newFile = fu.getFile("pending".concat(File.separator).concat(prefix).concat(source.getName()), true);
        }while(newFile.exists());

        // A successful copy is followed by deleting the source, which makes this a move; if that
        // delete fails both copies remain and the new one is still returned.
        if(fu.copyFile(source, newFile, true)) {
            Logger.i(this, "checkPath", "copied");
            if(source.exists() && !source.delete()){
                Logger.w(this, "checkPath", "Can not remove source [" + source.getAbsolutePath() + "]");
            }
            return newFile;
        }else{
            Logger.w(this, "checkPath", "Can not copy, return source.");
        }

        return source;
    }

    /**
     * Passing the same reference again does nothing; a new display, or null to detach, is stored
     * and the indicator refreshed for it.
     */
    public void setDisplayInterface(DisplayInterface displayInterface) {
        if(this.displayInterface == displayInterface)
            return;

        this.displayInterface = displayInterface;
        checkVisibility();
    }

    public int getNum() {
        return map.size();
    }

    /**
     * Serialises the live map; if Gson throws, the error is logged and the initial value of json
     * is returned.
     */
    public String getListAsJSON() {
        String json = "";
        try {
            json = new Gson().toJson(map);
        } catch (Exception e) {
            Logger.e(this, "getListAsJSON", "Error generating pending map as JSON", e);
        }

        return json;
    }

    /**
     * Handles a remote request: the "method" extra must be launch or cancel, in any letter case,
     * and the data must be the decimal id of a queued action. The result is reported only through
     * the "message" extra, and since the action runs on another thread, [STARTED.OK] means
     * started, not finished.
     */
    public void execute(DataConnection dcData) {
        if(dcData == null) {
            return;
        }

        String method = dcData.getExtra("method", "[NO_METHOD]");

        Logger.i(this, "execute", "Launch " + dcData);

        if(method.equalsIgnoreCase("[NO_METHOD]")){
            Logger.w(this, "execute", "Method not received.");
            dcData.setExtra("message", "[METHOD_NOT_FOUND]");
            return;
        }else if(!method.equalsIgnoreCase("launch") && !method.equalsIgnoreCase("cancel")){
            Logger.w(this, "execute", "Method received, " + method + ", is not LAUNCH neither CANCEL");
            dcData.setExtra("message", "[METHOD_ERROR]");
            return;
        }

        String data = dcData.getData();
        // Only plain digits are accepted, so "-5" or " 12" end in [ACTION_NOT_FOUND] just like an
        // unknown id.
        if(data != null && data.matches("^\\d+$")) {
            PendingAction pa = map.get(Long.parseLong(data));
            if(pa != null) {
                if(method.equalsIgnoreCase("launch")) {
                    Logger.i(this, "execute", "start launch.");
                    dcData.setExtra("message", "[STARTED.OK]");
                    pa.execute();
                }else{
                    Logger.i(this, "execute", "start cancel.");
                    dcData.setExtra("message", "[CANCELED.OK]");
                    pa.remove();
                }
            }else{
                Logger.w(this, "execute", "Identifier, " + data + ", not found.");
                dcData.setExtra("message", "[ACTION_NOT_FOUND]");
            }
        }else{
            Logger.w(this, "execute", "Identifier, " + data + ", not found.");
            dcData.setExtra("message", "[ACTION_NOT_FOUND]");
        }
    }

    /**
     * True exactly when get finds an action of this type matching every given pair.
     */
    @SafeVarargs
    public final boolean exists(TYPE_ACTIONS type, Pair<String,String>... data) {
        return get(type, data) != null;
    }

    /**
     * Returns the first action of the type whose attributes hold every given key with an equal
     * value, or with no pairs the first action of that type. Iteration order of the concurrent map
     * is not fixed, so with several matches any one may come back. Example: pairs PACKAGE=p and
     * CODE_NAME=1.0 skip an entry whose CODE_NAME is 1.1. Errors are logged and give null.
     */
    @SafeVarargs
    public final PendingAction get(TYPE_ACTIONS type, Pair<String,String>... data) {

        try {
            for (PendingAction pa : map.values()) {
                if (pa != null && pa.type == type) {
                    if(data != null && data.length > 0) {
                        boolean found = true;
                        for (Pair<String, String> s : data) {
                            // containsKey is checked separately because pa.get returns "" for a
                            // missing key, which would otherwise match a pair whose value is "".
                            found = found && pa.data.containsKey(s.first) && Objects.equals(pa.get(s.first, ""), s.second);
                        }
                        if(found) {
                            return pa;
                        }else{
                            continue;
                        }
                    }else{
                        return pa;
                    }
                }
            }
        }catch (Exception e){
            Logger.e(this, "get", "Error searching pending action", e);
        }

        return null;
    }

    /**
     * Queues or refreshes an install. Missing package name, version name or positive version code
     * are read from the archive when a context exists. An existing entry with the same package and
     * version name is kept untouched if its version code matches, or else updated with the new
     * file; otherwise a new entry is made. The APK is moved to the pending directory, then the map
     * is saved and the indicator refreshed.
     */
    public void installApk(File file, String packageRaw, String codeVersion, Long versionInt) {
        if(file == null || !file.exists()) {
            return;
        }

        Context context = null;
        String packageName = packageRaw;
        String codeName = codeVersion;
        Long version = versionInt;
        String literal = "[" + TYPE_ACTIONS.APK_INSTALL + ":" + file.getName() + "]";
        try {
            // The display's context is preferred; AndroidController's context is the fallback.
            context = (displayInterface != null)? displayInterface.getContext() : null;
            context = (context != null)? context : AndroidController.getContext();
            if(context == null) {
                Logger.w(this, "installApp", "Context not available.");
            }else{
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if(packageInfo == null) {
                    Logger.w(this, "installApp", "Can't obtain Package Info.");
                }else{
                    // Caller values win; archive values only replace null or empty strings and a
                    // null or non-positive version code.
                    packageName = (packageRaw == null || packageRaw.isEmpty())? packageInfo.packageName : packageRaw;
                    codeName = (codeVersion == null || codeVersion.isEmpty())? packageInfo.versionName : codeVersion;
                    version = (versionInt == null || versionInt <= 0)?NsignApplication.getVersionCodeFromPackageInfo(packageInfo) : versionInt;

                    String applicationName = packageName;
                    if(packageInfo.applicationInfo != null) {
                        applicationName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    }
                    // With package info the literal becomes the resource text with "Label
                    // (versionName)"; without it the literal stays as "[APK_INSTALL:" plus the
                    // file name plus "]".
                    literal = context.getString(R.string.pending_actions_literal_install_apk, applicationName + " (" + codeName + ")");
                }
            }
        } catch (Exception e) {
            // On failure a bracketed file name stands in for the package and a null code name
            // becomes "", so the duplicate lookup below still has values to compare.
            if(packageName == null || packageName.isEmpty()) {
                packageName = "[" + file.getName() + "]";
            }

            codeName = (codeName == null)? "" : codeName;

            Logger.w(this, "installApp", "Error getting packageName for [" + file.getAbsolutePath() + "]", e);
        }

        PendingAction pa = null;
        if(exists(TYPE_ACTIONS.APK_INSTALL, new Pair<>("PACKAGE", packageName), new Pair<>("CODE_NAME", codeName))) {
            try {
                pa = get(TYPE_ACTIONS.APK_INSTALL, new Pair<>("PACKAGE", packageName), new Pair<>("CODE_NAME", codeName));
                // VERSION was stored with String.valueOf, so a null version was saved as "null";
                // parseLong then throws, the catch logs it, and pa stays set, which leads to the
                // update branch.
                Long oldVersion = (pa != null)? Long.parseLong(pa.get("VERSION", "0")) : null;
                // Same package, version name and code: the queued entry stays as it is and the new
                // file is not moved.
                if(version != null && version.equals(oldVersion)) {
                    return;
                }
            } catch (Exception e) {
                Logger.e(this, "installApp", "Error getting version from pending action.", e);
            }
        }

        String error_path = "[ERROR_PATH]";
        if(pa == null) {
            File pendingFile = checkPath(file);

            String normal_path = (pendingFile != null)? pendingFile.getAbsolutePath() : error_path;
            pa = new PendingAction(TYPE_ACTIONS.APK_INSTALL, literal)
                    .set("PATH", file.getAbsolutePath())
                    .set("PATH_PENDING", normal_path)
                    .set("PACKAGE", packageName)
                    .set("VERSION", String.valueOf(version))
                    .set("CODE_NAME", codeName);
        }else{
            // The previously moved APK is deleted before the new one takes its place; without a
            // PATH_PENDING attribute the fallback name is checked instead.
            File oldFile = new File(pa.get("PATH_PENDING", "XXX"));
            if(oldFile.exists() && !oldFile.delete()){
                Logger.w(this, "installApp", "Can remove previous pending.");
            }

            File pendingFile = checkPath(file);

            String normal_path = (pendingFile != null)? pendingFile.getAbsolutePath() : error_path;
            pa.set("PATH", file.getAbsolutePath())
                    .set("PATH_PENDING", normal_path)
                    .set("VERSION", String.valueOf(version))
                    .set("CODE_NAME", codeName);
            pa.literal = literal;
        }

        // An updated entry keeps its id, so this put replaces it rather than adding a second one.
        map.put(pa.id, pa);

        save();
        checkVisibility();
    }

    /**
     * At most one REBOOT is queued; a second call only logs. Without a context the literal falls
     * back to "[REBOOT]".
     */
    public void reboot() {
        if(exists(TYPE_ACTIONS.REBOOT)) {
            Logger.w(this, "reboot", "Pending action REBOOT just exists.");
            return;
        }

        Context context = (displayInterface != null)? displayInterface.getContext() : null;
        context = (context != null)? context : AndroidController.getContext();
        String literal = (context != null)? context.getString(R.string.pending_actions_literal_reboot) : "[" + TYPE_ACTIONS.REBOOT + "]";
        PendingAction pa = new PendingAction(TYPE_ACTIONS.REBOOT, literal);
        map.put(pa.id, pa);

        save();
        checkVisibility();

        Logger.i(this, "reboot", "Add reboot pending.");
    }

    /**
     * Appends one dialog_pending_item row per action without clearing existing children, and
     * stores the PendingAction as the tag of the row's confirm and cancel views.
     */
    public void loadIntoLayout(LinearLayout layout) {
        if(layout == null)
            return;

        LayoutInflater inflater = null;
        try {
            inflater = LayoutInflater.from(layout.getContext());
        } catch (Exception e) {
            Logger.e(this, "loadIntoLayout", "Error getting layout from context.", e);
            return;
        }

        for (PendingAction pa: map.values()) {
            try {
                // Inflating with a root attaches the row and returns the root, so the new row is
                // fetched as the layout's last child; a failure in one row is logged and the loop
                // goes on.
                inflater.inflate(R.layout.dialog_pending_item, layout);
                LinearLayout linear = (LinearLayout) layout.getChildAt(layout.getChildCount() - 1);

                ((TextView)linear.findViewById(R.id.dialogPendingText)).setText(pa.literal);
                linear.findViewById(R.id.dialogConfirm).setTag(pa);
                linear.findViewById(R.id.dialogCancel).setTag(pa);
            } catch (Exception e) {
                Logger.e(this, "loadIntoLayout", "Error inflating pending action or making assign", e);
            }
        }
    }

    /**
     * Needs a context; without one it returns and the action stays queued. Otherwise the entry is
     * removed from the map and file first, then a toast is shown and the reboot or install intent
     * is started, so a failed install leaves no pending entry.
     */
    private void executeAction(PendingAction pa) {

        Logger.i(this, "executeAction", "Start execute action [" + pa + "]");

        Context context = (displayInterface != null)? displayInterface.getContext() : null;
        context = (context != null)? context : AndroidController.getContext();
        if(context == null) {
            Logger.e(this, "executeAction", "No context, exit [" + pa + "]");
            return;
        }

        // The APK is copied to the fixed name temp.nsign.apk and PATH_PENDING is pointed at it; if
        // the copy fails the old path is kept.
        String readPath = pa.get("PATH_PENDING", null);
        if(readPath != null && !readPath.isEmpty()) {
            File sourcePath = new File(readPath);
            if(sourcePath.exists()) {
                File newPath = new FileUtils().getFile("temp.nsign.apk", true);
                if (new FileUtils().copyFile(sourcePath, newPath, true)){
                    pa.set("PATH_PENDING", newPath.getAbsolutePath());
                }
            }
        }

        // The save after this removal can run the empty-map cleanup in save(), which happens
        // before the install starts.
        map.remove(pa.id);
        checkVisibility();
        save();

        if(displayInterface != null) {
            displayInterface.showToastMessage(pa.literal + ", START", Toast.LENGTH_SHORT);
        }

        switch (pa.type) {
            case REBOOT:
                SystemCommandActions sca = new SystemCommandActions();
                // The resolved context is passed to SystemCommandActions for the reboot.
                sca.playerREBOOT(context);
                break;
            case APK_INSTALL:
                String pathFile = pa.get("PATH_PENDING", "");
                if(pathFile == null || pathFile.length() == 0) {
                    Logger.e(this, "executeAction", "Error getting path pending of action " + pa);
                    return;
                }

                File fileApp = new File(pathFile);
                if(!fileApp.exists()) {
                    Logger.e(this, "executeAction", "No path pending for action exists: " + fileApp.getAbsolutePath());
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // if version is greater or equal to 23, using API of FileProvider class
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The authority is the app's package name plus
                    // ".HelperClasses.GenericFileProvider"; FileProvider throws
                    // IllegalArgumentException if no provider with that authority serves the file.
                    Uri data = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".HelperClasses.GenericFileProvider", fileApp);
                    intent.setDataAndType(data, "application/vnd.android.package-archive");
                    // NEW_TASK lets a non-Activity context start the installer, and the read grant
                    // lets it open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {// If version is less than 23, traditional method is OK.
                    intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(Uri.fromFile(fileApp), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                }
                try {
                    // If there is apk file, starts installation activity.
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.e(this, "executeAction", "Error launching indent for install apk from pending action: " + pa, e);
                }
                break;
        }

        Logger.i(this, "executeAction", "Finish action executed [" + pa + "]");
    }

    /**
     * Drops the entry, saves, then deletes the file at PATH_PENDING; REBOOT actions have no such
     * attribute, so only the entry goes. An empty path is logged after the entry is already
     * removed.
     */
    private void removeAction(PendingAction pa) {

        Logger.i(this, "removeAction", "Start remove action [" + pa + "]");

        map.remove(pa.id);
        checkVisibility();
        save();

        File fileApp = null;
        if(pa.data != null && pa.data.containsKey("PATH_PENDING")){
            String pathFile = pa.data.get("PATH_PENDING");

            if(pathFile == null || pathFile.length() == 0) {
                Logger.e(this, "removeAction", "Error getting path pending of action " + pa);
                return;
            }

            fileApp = new File(pathFile);
            if(fileApp.exists()) {
                if(fileApp.delete()) {
                    Logger.i(this, "removeAction", "   Deleted file attached [" + fileApp.getName() + "].");
                }else{
                    Logger.w(this, "removeAction", "   Can not delete file attached [" + fileApp.getAbsolutePath() + "].");
                }
            }
        }

        Logger.i(this, "removeAction", "Finish remove action [" + pa + "]");
    }
}
