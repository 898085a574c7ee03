/*
 * Checks a server for a newer app package, downloads it and installs it, all on a background
 * thread. The static execute overloads allow one update at a time through the static updateCore
 * field, which is set before the worker thread starts and cleared when it ends. The worker checks
 * connectivity, posts device info to the update service and parses the JSON reply. It then
 * compares the reply with the local version code and name suffix. If an update is needed, it
 * downloads to a fixed temp file, verifies the checksum and runs the install command. User
 * messages appear as long toasts only when notify was requested, and the optional callback
 * receives the result at the end.
 */
package es.garriren.netip.service_tasks;

import android.os.Build;
import android.util.Pair;
import android.widget.Toast;

import es.garriren.netip.R;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UpdateCore {
    public static void execute( DisplayInterface displayInterface ) {
        UpdateCore.execute( displayInterface, false );
    }

    public static void execute( DisplayInterface displayInterface, boolean notify ) {
        UpdateCore.execute( displayInterface, notify, null );
    }

    public static void execute(DisplayInterface displayInterface, boolean notify, UpdateCoreCallback callback ) {
        // A call made while an update thread is active starts nothing and reports false with
        // "Instance running." to its callback; with a null callback it ends silently.
        if( updateCore != null ) {
            String msg = "Instance running.";
            Logger.d(UpdateCore.class, "execute", msg);
            if( callback != null )
                callback.updateCoreCallback_Finish(false, msg);
        } else {
            // Assigned before the thread starts, so later calls are rejected from this point on;
            // cleared at the end of ThreadExecute.run and also in installApk.
            updateCore = new UpdateCore();
            updateCore.executeAction(displayInterface, notify, callback);
        }
    }

    private UpdateCore() { }

    private void executeAction(DisplayInterface displayInterface, boolean notify, UpdateCoreCallback callback ) {
        new ThreadExecute( displayInterface, notify, callback ).start();
    }

    /**
     * Acts as the "already running" marker for execute: non-null means an update thread owns the
     * process.
     */
    private static UpdateCore updateCore = null;

    public interface UpdateCoreCallback {
        void updateCoreCallback_Finish( boolean correct, String message );
    }

    private static class ThreadExecute extends Thread {
        private final DisplayInterface displayInterface;
        private final boolean showNotification;
        private final UpdateCoreCallback callback;
        /**
         * The thread is named "APK_INSTALL", which identifies it in logs and thread dumps.
         */
        ThreadExecute(DisplayInterface displayInterface, boolean showNotification, UpdateCoreCallback callback ) {
            super("APK_INSTALL");
            this.displayInterface = displayInterface;
            this.showNotification = showNotification;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Stays false only when execution throws. Many non-update outcomes (no internet,
            // server status OK/ERROR, pending action, download failure) return normally, so true
            // means "no exception", not "installed".
            boolean correct = false;
            // Execute process.
            try {
                execution();
                correct = true;
            } catch( Exception e ) {
                Logger.e( this, "run", "Error executing update apk process", e );
            }
            Logger.d( this, "run", "Process finished [" + correct + "]." );
            if( callback != null )
                callback.updateCoreCallback_Finish( correct, "" );
            // Cleared after the callback so a new execute is accepted only once this run has fully
            // reported.
            updateCore = null;
        }

        private void execution() {
            Logger.d( this, "execution", "start UpdateApk process" );
            Internet internet = new Internet();
            internet.setDownloadInterface( displayInterface );
            int checkInternet = Internet.check();
            // Any non-zero result stops the process; codes 2 and 4 get their own messages and
            // every other code gets the generic one, shown only when notifications are on.
            if( checkInternet != 0 ) {
                if( showNotification ) {
                    int msg_id;
                    switch( checkInternet ) {
                        case 2:
                            msg_id = R.string.internet_device_off;
                            break;
                        case 4:
                            msg_id = R.string.internet_url_error;
                            break;
                        default:
                            msg_id = R.string.internet_ko;
                    }
                    sendNotification( displayInterface.getContext().getString( msg_id ) );
                }
                return;
            }
            String url = Constants.MAKE_URL( "ws/update" );
            // Preset so the error log below shows a placeholder instead of null when the request
            // itself fails before data is assigned.
            String data = "[No initialized]";
            String newVersionStatus;
            String newVersionMessage;
            String newVersionFileHash;
            String newVersionLink;
            String comp_versionsCodeServer;
            long newVersionCode;
            // Get data from server with the information to check update apk.
            try {
                // Posts the device info from GetInfoManager to the update URL and parses the body
                // as JSON; each missing key falls back to "" or 0, and malformed JSON lands in the
                // catch below.
                data = internet.getUrlData( Internet.download( url ).setPost( new GetInfoManager().get() ) );

                // Parse response
                JSONObject json = new JSONObject(data);

                newVersionLink = json.has("link")?json.getString("link"):"";
                newVersionCode = json.has("version")?json.getInt("version"):0;
                newVersionStatus = json.has("status")?json.getString("status"):"";
                newVersionMessage = json.has("message")?json.getString("message"):"";
                newVersionFileHash = json.has("fileHash")?json.getString("fileHash"):"";

            } catch( Exception e ) {
                String info = "[url:"+url+"]" +
                        "[PlayerId:"+Constants.PLAYER_ID+
                        "][Display:"+ Build.DISPLAY+
                        "][VersionCode: "+Constants.VERSION_CODE+
                        "][data:"+data+"]";
                Logger.e(this, "execution", "error reading from url. " + info, e );
                sendNotification( "error reading from url. " );
                return;
            }
            // Check if need changes.
            if( !( newVersionStatus.equalsIgnoreCase("OK") || newVersionStatus.equalsIgnoreCase( "ERROR" ) ) ) {
                // Symbol used only in the log line, showing how the server code relates to the
                // local one.
                comp_versionsCodeServer = "=";
                if (newVersionCode < Constants.VERSION_CODE) {
                    comp_versionsCodeServer = "<";
                } else if (newVersionCode > Constants.VERSION_CODE) {
                    comp_versionsCodeServer = ">";
                }
                String newVersionName_nosr = "";
                // Accepts names like digits.2digits.2digits plus an optional tail. For
                // "3.05.12-abc", group 1 is "-abc" and dropping its first character gives "abc";
                // for "3.05.12" the suffix stays "".
                final Pattern pattern = Pattern.compile( "^\\d+\\.\\d{2}\\.\\d{2}(.*)?$" );
                final Matcher matcher = pattern.matcher( Constants.VERSION_NAME );
                if( matcher.find() ) {
                    if( matcher.group(1) != null ) {
                        newVersionName_nosr = matcher.group(1);
                        if( newVersionName_nosr != null && newVersionName_nosr.length()>0 )
                            newVersionName_nosr = newVersionName_nosr.substring(1);
                    }
                }

                // Check no-sr need update
                Logger.i( this, "execution", "[server:"+newVersionCode+"/"+newVersionStatus+"]"+comp_versionsCodeServer+"[" + Constants.VERSION_CODE+"/"+ newVersionName_nosr +"]" );
                // Skips only when the codes are equal and the status matches the local suffix
                // ignoring case. Any other combination, including a lower server code, goes on to
                // download and install.
                if( newVersionCode == Constants.VERSION_CODE && newVersionStatus.equalsIgnoreCase( newVersionName_nosr ) ) {
                    Logger.i( this, "execution", "No need update apk" );
                    sendNotification( "No need update apk" );
                    return;
                }
                // downloadAndInstall logs and notifies its own failures, so returning here is
                // enough.
                if( !downloadAndInstall( internet, newVersionLink, newVersionCode, newVersionFileHash) )
                    return;
                Logger.i( this, "execution", "Install successfully." );
            } else {
                Logger.i( this, "execution", "No need update [message:"+newVersionMessage+"]" );
                sendNotification( newVersionMessage+"["+newVersionStatus+"]" );
                return;
            }
            // Send notification.
            Logger.i( this, "execution", "Update firmware successfully." );
            // Reached only when installApk returned true.
            sendNotification( "Update firmware successfully." );
        }

        /**
         * Create apk from download link and install it.
         *
         * @param internet Download controller
         * @param downloadLink where retrieve the download. (Must use apk file)
         * @param versionCode for control if is necessary download or didn't use last download.
         * @return false error downloading, true ok.
         */
        private boolean downloadAndInstall( Internet internet, String downloadLink, long versionCode, String fileHash ) {
            FileOutputStream outputStream = null;
            File file = null;
            try {
                FileUtils fileUtils = new FileUtils();

                // A fixed name means a later run finds the previous download and can skip it when
                // the hash still matches.
                file = fileUtils.getFile( "temp.nsign.apk", true );

                // Check if exists and its in pending actions.
                if( PendingController.getInstance().exists( PendingController.TYPE_ACTIONS.APK_INSTALL, new Pair<>( "PATH", file.getAbsolutePath() ), new Pair<>("VERSION", String.valueOf( versionCode ) ) ) ) {
                    Logger.w( this, "downloadAndInstall", "This version is in pending actions." );
                    sendNotification( "This version is in pending actions." );
                    return false;
                }

                // If already exists and hash its correct didn't download the file.
                if( !file.exists() || fileHashIsDifferent( file, fileHash ) ) {
                    // Download firmware.
                    Internet.Download download = Internet.download( downloadLink );
                    outputStream = new FileOutputStream( file );
                    internet.getDataToStream( download, outputStream );
                    // Closed before hashing so the whole download is on disk when the checksum is
                    // computed.
                    outputStream.close();
                    // Nulled so the catch block does not close it a second time. A checksum
                    // mismatch after this throws into the catch, which deletes the file.
                    outputStream = null;
                    // Downloaded file must match the checksum given by the server.
                    if( fileHashIsDifferent( file, fileHash ) )
                        throw new IOException( "Checksum of downloaded file does not match [" + fileHash + "]" );
                }
            } catch( Exception e ) {
                // If error downloading then close stream and remove file.
                String msg = "Error downloading resource [" + downloadLink + "]";
                // Close failures are only logged so that the temp file still gets deleted below.
                // Without deletion, a partial or mismatched file would be re-checked and possibly
                // kept on the next run.
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (Exception fe) {
                    Logger.e(this, "downloadAndInstall", "Error closing download stream.", fe);
                }
                Logger.e( this, "downloadAndInstall", msg, e );
                sendNotification( msg );
                if( file != null && file.exists() && !file.delete() )
                    Logger.e( this, "downloadAndInstall", "Can not remove temporal file." );
                return false;
            }
            // Reached after a fresh verified download or when the existing file already matched
            // the expected hash.
            return installApk( file );
        }

        private boolean fileHashIsDifferent( File file, String fileHash ) {
            // The digest algorithm is chosen from the expected hash string by
            // Internet.DIGEST_METHODS, so the server's hash format decides how the file is hashed.
            Internet.DIGEST_METHODS digest_methods = Internet.DIGEST_METHODS.getTypeFromHash( fileHash );
            String fileChecksum = new FileUtils().getCheckSum( digest_methods, file );

            // Return true if checksum is different than ha checksum of server.
            return fileChecksum == null || !fileChecksum.equals( fileHash );
        }

        private boolean installApk( File file ) {
            // A null file returns success without running any install command.
            if( file == null )
                return true;

            Logger.i(this, "installApk", "Launch system command install apk...");
            // Launch system command install apk.
            SystemCommandActions systemCommandActions = new SystemCommandActions();
            systemCommandActions.installApk(displayInterface.getContext(),file, Constants.PACKAGE_NAME);

            // Clears the guard before the exit value is checked, so a new execute can be accepted
            // while this thread is still finishing; run clears it again at the end.
            updateCore = null;
            // A non-zero exit value from the install command is a failure, and its error text is
            // both logged and shown to the user.
            if( systemCommandActions.getExitValue() != 0 ) {
                Logger.e( this, "installApk", "Update failure: " + systemCommandActions.getExitError() );
                sendNotification( systemCommandActions.getExitError() );
                return false;
            }
            Logger.i( this, "installApk", "Update successfully!" );
            return true;
        }

        /**
         * Every user message in the thread goes through here, so turning notifications off
         * silences all toasts while logging continues.
         */
        private void sendNotification(String msg) {
            if( showNotification )
                displayInterface.showToastMessage( msg, Toast.LENGTH_LONG );
        }
    }
}
