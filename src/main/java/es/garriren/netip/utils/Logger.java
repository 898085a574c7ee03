package es.garriren.netip.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.gson.Gson;

import es.garriren.netip.controllers.LogsController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.managers.PermissionsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance is one log entry. All fields are fixed at construction, and Gson writes every
 * non-static field as a key of the JSON line in the log file, so renaming a field changes the file
 * format.
 */
public class Logger {
    private static LoggerManager loggerManager;
    private final long timestamp           = System.currentTimeMillis();
    /**
     * A new SimpleDateFormat is made per call because one instance cannot be shared across
     * threads. The first ten characters (yyyy-MM-dd) choose the daily file in RunnableLogWrite, so
     * the pattern must start with the date.
     */
    private final String date              = SDF_MILLIS().format(new Date(timestamp));
    private final String timeZone          = TimeZone.getDefault().getID();
    private final String PACKAGE           = Constants.PACKAGE_NAME;
    private final char mode;
    private final String CLASS;
    private final String FUNC;
    private final String text;
    private final String ex;

    //region Static Access
    private static SimpleDateFormat SDF_MILLIS() {return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());}

    /**
     * Escribe un mensaje solo en el LogCat con el nivel "m".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     */
    public static void m(Object instance, String func, String message) {prepare('m', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, null);}
    /**
     * The Class overloads use the given class name. The Object overloads use a String argument as
     * the name itself and any other object's runtime class name; a null instance throws.
     */
    public static void m(Class<?> instance, String func, String message) {prepare('m',  instance.getName(), func, message, null);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "i".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     */
    public static void i(Object instance, String func, String message) {prepare('i', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, null);}
    public static void i(Class<?> instance, String func, String message) {prepare('i',  instance.getName(), func, message, null);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "i".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     * @param throwable Excepción a registrar
     */
    public static void i(Object instance, String func, String message, Throwable throwable) {prepare('i', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, throwable);}
    public static void i(Class<?> instance, String func, String message, Throwable throwable) {prepare('i',  instance.getName(), func, message, throwable);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "d".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     */
    public static void d(Object instance, String func, String message) {if (Settings.getInstance().isModeDebug()) prepare('d', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, null);}
    /**
     * With debug mode off, d entries are dropped here before formatting, so they reach neither
     * LogCat nor the file.
     */
    public static void d(Class<?> instance, String func, String message) {if (Settings.getInstance().isModeDebug()) prepare('d', instance.getName(), func, message, null);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "d".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     * @param throwable Excepción a registrar
     */
    public static void d(Object instance, String func, String message, Throwable throwable) {if (Settings.getInstance().isModeDebug()) prepare('d', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, throwable);}
    public static void d(Class<?> instance, String func, String message, Throwable throwable) {if (Settings.getInstance().isModeDebug()) prepare('d', instance.getName(), func, message, throwable);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "w".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     */
    public static void w(Object instance, String func, String message) {prepare('w', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, null);}
    public static void w(Class<?> instance, String func, String message) {prepare('w',  instance.getName(), func, message, null);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "w".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     * @param throwable Excepción a registrar
     */
    public static void w(Object instance, String func, String message, Throwable throwable) {prepare('w', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, throwable);}
    public static void w(Class<?> instance, String func, String message, Throwable throwable) {prepare('w', instance.getName(), func, message, throwable);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "e".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     */
    public static void e(Object instance, String func, String message) {prepare('e', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, null);}
    public static void e(Class<?> instance, String func, String message) {prepare('e',  instance.getName(), func, message, null);}
    /**
     * Escribe un mensaje tanto en el LogCat como en el fichero de log con el nivel "e".
     * @param instance Object que llama el mensaje
     * @param func Función que llama el mensaje
     * @param message Mensaje a mostrar
     * @param throwable Excepción a registrar
     */
    public static void e(Object instance, String func, String message, Throwable throwable) {prepare('e', (instance instanceof String) ? (String)instance : instance.getClass().getName(), func, message, throwable);}
    public static void e(Class<?> instance, String func, String message, Throwable throwable) {prepare('e', instance.getName(), func, message, throwable);}
    //endregion

    //region Prepare Methods
    /**
     * Rellena los datos del objeto con la información para almacenar en el fichero de registros.
     * @param level Letra distintiva para identificar la prioridad del log
     * @param className Cadena nombre de la clase
     * @param func Cadena nombre de la función
     * @param message Cadena texto que mostrar en el registro
     * @param throwable Excepción a registrar, puede ser null
     */
    private synchronized static void prepare(char level, String className, String func, String message, Throwable throwable) {
        // t stays null without a throwable, and toString then writes no EX lines. Otherwise it
        // holds the throwable's toString, then one frame per line indented by three spaces. Causes
        // are not followed.
        String t=null;
        if (throwable != null){
            StringBuilder strExceptionBuilder = new StringBuilder();
            strExceptionBuilder.append(throwable);
            strExceptionBuilder.append("\n");
            for (StackTraceElement stm : throwable.getStackTrace())
                strExceptionBuilder.append(String.format("%s%s\n", "   ", stm.toString()));
            t = strExceptionBuilder.toString();
        }
        // Level m only reaches LogCat; every other level is printed and then queued for the file.
        // prepare is synchronized on the class, so entries are queued in call order.
        Logger lt = new Logger(level,className,func,message,t);
        // Print LogCat
        if (level == 'm')
            lt.print();
        else if (level != 'd' || Settings.getInstance().isModeDebug()) {
            // Debug entries only go to the file in debug mode
            if (loggerManager==null)
                loggerManager = new LoggerManager();
            // The manager is created by the first entry meant for the file. print returns the same
            // entry, so it is printed before it is queued.
            loggerManager.addLogger(lt.print());
        }
    }

    /**
     * loggerManager is still null here if no entry has gone beyond LogCat yet.
     */
    public static void closeOutputLogFile(){
        if (loggerManager!=null)
            loggerManager.closeLogsFile();
    }
    private Logger(char mode, String className, String func, String text, String ex) {
        this.mode = mode;
        this.CLASS = className;
        this.FUNC = func;
        this.text = text;
        this.ex = ex;
    }
    //endregion

    /**
     * Muestra por el LogCat el mensaje ya formateado.
     */
    protected Logger print() {
        // Each entry gets its own tag from the simple class name, its creation time in ms and the
        // zone ID, e.g. "Logger.1000.UTC".
        final String TAG = getClass().getSimpleName()+"."+timestamp+"."+timeZone;
        switch (this.mode) {
            case 'e':
                Log.e(TAG,toString());
                break;
            case 'w':
                Log.w(TAG,toString());
                break;
            case 'd':
                Log.d(TAG,toString());
                break;
            // Levels m and i both end up as Log.i.
            default:
                Log.i(TAG,toString());
                break;
        }
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // This prefix is repeated on every output line, e.g. "<date> e [<package>><class>><func>]
        // ".
        final String prev = String.format("%s %c [%s>%s>%s] ", date, mode, PACKAGE, CLASS, FUNC);
        final int lineMax = getMaxLineLength();

        // The message must not be null. A line longer than lineMax is cut into prefixed chunks:
        // 7000 characters with a limit of 3000 gives 3000, 3000 and 1000. An empty message gives
        // one line with only the prefix.
        for (final String line : text.split("\n"))
            if (lineMax>0 && line.length()>lineMax) {
                String s = line;
                while (s.length()>lineMax) {
                    sb.append(String.format("%s%s\n", prev, s.substring(0, lineMax)));
                    s = s.substring(lineMax);
                }
                sb.append(String.format("%s%s\n", prev, s));
            } else {
                sb.append(String.format("%s%s\n", prev, line));
            }

        // Exception lines get the same prefix plus "EX " and the same chunking.
        if (ex != null) {
            for (String line : ex.split("\n"))
                if (lineMax>0 && line.length()>lineMax) {
                    String s = line;
                    while (s.length()>lineMax) {
                        sb.append(String.format("%sEX %s\n", prev, s.substring(0, lineMax)));
                        s = s.substring(lineMax);
                    }
                    sb.append(String.format("%sEX %s\n", prev, s));
                } else {
                    sb.append(String.format("%sEX %s\n", prev, line));
                }
        }
        return sb.toString();
    }
    /**
     * Zero or a negative value turns off line splitting in toString.
     */
    protected int getMaxLineLength() {return 3000;}

    /**
     * Owns the daily log file stream and one background HandlerThread. Each entry is posted as a
     * message, so writes run one at a time in posting order.
     */
    private static class LoggerManager {
        private String dateName = null;
        private File dirLogs = null;
        private FileOutputStream fos;
        private HandlerThread handlerThread;
        private Handler handler = null;
        private final Object fileLock = new Object();


        /**
         * A failure here is not final: dirLogs stays null and every addLogger tries again.
         */
        private LoggerManager() {
            isPreparedDirectory();
        }

        @Override
        protected void finalize() throws Throwable {
            if (handler!=null)
                handler = null;
            if (handlerThread!=null) {
                if (!handlerThread.quitSafely() && !handlerThread.quit())
                    Log.w(this.getClass().getName(), "finalize: Error quiting handler thread safely. Possible memory leak.");
                handlerThread = null;
            }
            super.finalize();
        }

        private boolean hasHandler() {
            // The thread is created at most once. If it starts but the Handler fails,
            // handlerThread stays set, so this returns false from then on.
            if (handler==null && handlerThread==null) {
                try {
                    handlerThread = new HandlerThread("LoggerManager.Handler");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                } catch (final Exception ex) {
                    Logger.e(this, "hasHandler", "Error creating handler.", ex);
                }
            }
            return (handler!=null);
        }

        /**
         * Comprueba si la variable dirLogs está correctamente preparada.
         * @return Devuelve un booleano TRUE si dirLogs está preparada, en caso contrario, devuelve FALSE.
         */
        private boolean isPreparedDirectory() {
            // Only success is cached; missing permission or a failed mkdirs is retried on the next
            // entry.
            if (dirLogs!=null)
                // If directory is ready, return true.
                return true;
            if (!PermissionsManager.getInstance().hasWritePermission())
                return false;

            File f = new FileUtils().getFile(Constants.DIRECTORY_LOGS,true);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    // Reported on System.err, not through Logger, so this path queues no further
                    // entries.
                    System.err.println("Can't create directory "+f.getAbsolutePath());
                    return false;
                }
            }
            dirLogs = f;
            return true;
        }
        /**
         * Encola el logger para que posteriormente se escriba en el fichero de log.
         * @param logger Objeto Logger a añadir al fichero de log.
         */
        public synchronized void addLogger(Logger logger) {
            // The entry is dropped from the file when logs are disabled, the directory is
            // unavailable or there is no handler. It has already been printed to LogCat.
            if (Config.getInstance().getLogs().isEnabled() && isPreparedDirectory() && hasHandler())
                handler.post(new RunnableLogWrite(this, logger));
        }

        private boolean checkDate(String newDateName) {
            final String TAG = "checkDate("+newDateName+")";
            // Runs only on the handler thread. On the first entry, after closeLogsFile and at each
            // day change, the stream is reopened in append mode on "<package>.<yyyy-MM-dd>" and
            // LogsController starts on its own thread. The d entry logged here is posted behind
            // the current one, so it goes to the new file.
            if (!newDateName.equals(dateName)) {
                try {
                    if (fos!=null)
                        fos.close();
                    fos = new FileOutputStream(new File(dirLogs, Constants.PACKAGE_NAME+"."+newDateName), true);
                } catch (final Exception ex) {
                    Log.e(getClass().getName(), TAG+": Error creating log stream.", ex);
                    return false;
                }
                dateName = newDateName;
                Logger.d(this, TAG, "Update for new date detected.");
                (new Thread(LogsController.getInstance(), "CHANGE_DAY_LOG_PROCESS")).start();
            }
            return true;
        }

        /**
         * Flushed after every entry. A failed write only prints the stack trace, and that entry is
         * lost.
         */
        private void write(String text) {
            try {
                fos.write(text.getBytes(Constants.CHARSET));
                fos.flush();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        public void closeLogsFile(){
            synchronized (fileLock) {
                try {
                    if (fos!=null) {
                        // Level m only reaches LogCat, so nothing is queued for the file being closed.
                        Logger.m(this, "closeLogsFile", "Closing logs file");
                        fos.close();
                        // A null dateName makes the next entry reopen the file through checkDate. fos
                        // still holds the closed stream, which checkDate closes again without error.
                        dateName = null;
                    }
                } catch (Exception e) {
                    Logger.e(this, "closeLogsFile", "Error closing logs file", e);
                }
            }
        }

        private static class RunnableLogWrite implements Runnable {
            private final LoggerManager loggerManager;
            private final Logger logger;

            private RunnableLogWrite(LoggerManager loggerManager, Logger logger) {
                this.loggerManager = loggerManager;
                this.logger = logger;
            }

            @Override
            public void run() {
                // One JSON object per line. The substring is the yyyy-MM-dd part of the entry's
                // own date, so an entry made before midnight goes to that day's file even if it is
                // written later.
                synchronized (loggerManager.fileLock) {
                    if (loggerManager.checkDate(logger.date.substring(0,10)))
                        loggerManager.write((new Gson().toJson(logger))+"\n");
                }
            }
        }
    }
}
