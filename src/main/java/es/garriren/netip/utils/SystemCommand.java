/*
 * Runs an external command, optionally as several lines, and gathers its output, exit code and
 * errors into one result. execute makes the first entry the process to start, prefixing the
 * superuser binary when the core settings say the device is rooted, and writes each remaining
 * entry to the process's standard input as one line. It then waits under a timer that forces the
 * process to stop after a maximum time. Two reader threads copy standard output and standard error
 * into buffers and pass each chunk to an optional listener. If the first launch fails, the
 * environment is saved to a .env file and the launch is retried without it.
 */
package es.garriren.netip.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal Command to exec system commands. Multi command if newline separated.
 * First parameter is the command
 *
 *
 *
 * Use the SystemCommandInterface send on execute to control the execution
 *
 *
 *
 * It could have problem executing command without arguments, come with parameters
 * on the first params separated by " " (space)
 */
public class SystemCommand {

    /**
     * Marks argument boundaries inside the first command, so "ls@@-l" can become the argument
     * array ["ls", "-l"] instead of one string that gets split on whitespace.
     */
    public final static String FIRST_CMD_SEPARATOR = "@@";
    /**
     * Static and mutable, so changing it switches how launch builds the first command for every
     * instance.
     */
    public static boolean USE_FIRST_CMD = true;






    /**
     * Create a new listener for the streams
     */
    private static class ThreadListen extends Thread {
        /**
         * Set to null once the read loop ends, which lets close skip closing a stream the loop has
         * already closed.
         */
        private InputStream input;
        /**
         * 'E' routes chunks to readFromError; any other value routes them to readFromInput.
         */
        private final char mode;
        private final StringBuilder text = new StringBuilder();
        /**
         * Raised by close before it closes the stream, so the read failure that this causes in run
         * is not logged as a warning.
         */
        private boolean closed = false;
        private final SystemCommandInterface listener;

        ThreadListen(InputStream input, char mode, SystemCommandInterface listener) {
            this.mode = mode;
            this.input = input;
            this.listener = listener;
        }

        /**
         * Reads until end of stream, decoding each chunk with the platform default charset into
         * the shared buffer and also forwarding the raw bytes to the listener.
         */
        public void run() {

            int read;
            try {
                byte[] buffer = new byte[4096];
                while ((read = input.read(buffer, 0, 4096)) > 0) {
                    text.append(new String(buffer, 0, read));
                    // The same buffer array is refilled on the next read, so a listener that keeps
                    // the bytes must copy the first length of them during the callback.
                    if (listener != null) {
                        if (mode=='E') {
                            listener.readFromError(buffer, read);
                        } else {
                            listener.readFromInput(buffer, read);
                        }
                    }
                }
                input.close();
            } catch (Exception e) {
                if (!closed) {
                    Logger.w(this, "run", "while reading stream and not status closed", e);
                }
            }

            input = null;

        }

        /**
         * Returns the text gathered so far; if the reader is still blocked, closing its stream
         * ends the read loop early.
         */
        String close() {

            closed = true;

            if (this.isAlive() && input!=null) {

                try {
                    input.close();
                } catch (Exception e) {
                    Logger.w(this, "close", "error closing thread", e);
                }

            }

            return text.toString();

        }

    }

    /**
     * Non-null only while execute runs a launched process, which lets force_finish reach it from
     * the timer thread.
     */
    private Process process;
    protected Integer exitValue = null;
    protected String exitStandard = null;
    protected String exitError = null;
    protected String exitMessage = null;
    protected Throwable exitException = null;
    private SystemCommandInterface listener;
    /**
     * Set once waitFor returns, so a timer task that fires late does not destroy a process that
     * has already ended.
     */
    private boolean isFinished;
    /**
     * Built as a daemon timer, so its thread does not keep the JVM alive; one timer serves every
     * execute call on this instance.
     */
    private final Timer timer = new Timer(true);


    /**
     * Set by force_finish, whether it is called by the caller or by the timeout task.
     */
    private boolean isInterrupted;

    public SystemCommand() {
        super();
    }

    public void setListener(SystemCommandInterface listener) {
        this.listener = listener;
    }
    public Integer getExitValue() {
        return exitValue;
    }

    public String getExitMessage() {
        return exitMessage;
    }

    public String getExitStandard() {
        return exitStandard;
    }

    public String getExitError() {
        return exitError;
    }

    public SystemCommand execute(String command) throws Exception {
        return execute(new String[]{command}, null, null);
    }
    public SystemCommand execute(String command, Map<String, String> environment, File workingDirectory) throws Exception {
        return execute(new String[]{command}, environment, workingDirectory);
    }

    public SystemCommand execute(String command, Map<String, String> environment, File workingDirectory, Long maxMilliseconds) throws Exception {
        return execute(new String[]{command}, environment, workingDirectory, maxMilliseconds);
    }
    public SystemCommand execute(String[] commands) throws Exception {
        return execute(commands, null, null);
    }

    public SystemCommand execute(String[] commands, Long maxMilliseconds) throws Exception {
        return execute(commands, null, null, maxMilliseconds);
    }

    public SystemCommand execute(String[] commands, Map<String, String> environment, File workingDirectory) throws Exception {
        return execute(commands, environment, workingDirectory, null);
    }

    /**
     * Every other overload ends here, and passing null for the time limit gives the default limit
     * below.
     */
    public SystemCommand execute(String[] commands, Map<String, String> environment, File workingDirectory, Long maxMilliseconds) throws Exception {

        // These flags are shared with the timer task and force_finish, so they are cleared before
        // a new run.
        isInterrupted = false;
        isFinished = false;
        exitException = null;

        process = null;

        boolean removeDir = false;

        // Built before the launch so the same list can be written to .env if the first attempt
        // fails.
        String[] inputEnvironment = prepareEnvironmentList(environment, workingDirectory);
        String exeError = null;
        // With "@@" turned into spaces this is only used for logging, for the su check and as the
        // line sent to su.
        String firstCmd = commands[0].replaceAll(FIRST_CMD_SEPARATOR, " ");

        Logger.m(this, "execute", "First Command : " + firstCmd);
        boolean isRooted = Settings.getInstance().getCore().isRooted();
        boolean startsWithSu = (firstCmd.startsWith("su ") || firstCmd.startsWith(Constants.SU_PATH + " "));
        Logger.m(this, "execute", "has rooted : " + isRooted);
        Logger.m(this, "execute", "command starts with su : " + startsWithSu);
        // Example: with commands {"ls@@-l", "echo hi"}, the result is {SU_PATH, "ls -l", "echo
        // hi"}; su is started and then reads both lines from standard input.
        if (isRooted && !startsWithSu) {
            String[] newCommands = new String[commands.length + 1];
            System.arraycopy(commands, 0, newCommands, 1, commands.length);
            newCommands[0] = Constants.SU_PATH;
            // Overwrites the copied original first command with its space-joined form, because it
            // will be typed into the su shell rather than split into arguments.
            newCommands[1] = firstCmd;
            // This note is appended to the exit message even when the command succeeds.
            exeError = "Add SU command at first.";
            commands = newCommands;
        }

        // Collects the command lines for the final debug log only.
        StringBuilder command = new StringBuilder(commands[0] + "\n");

        Runtime runtime = Runtime.getRuntime();
        try {

            process = launch(runtime, commands[0], inputEnvironment, workingDirectory);

        } catch (Exception e) {

            Logger.w(this, "execute", "Error executing command, try to execute without environment data. Save in working directory file .env with fields.");

            exeError = (exeError != null ? exeError + "\n" : "") + "Error executing command, try to execute without environment data. Save in working directory file .env with fields.";

            //throw message
            if (listener != null) {
                listener.throwException(exeError, e);
            }

            exitException = e;

            // Without a caller directory, a time-stamped temporary one is made so the .env file
            // has somewhere to go; it is deleted at the end.
            if (workingDirectory == null) {
                FileUtils fileUtils = new FileUtils();
                workingDirectory = fileUtils.getFile(Constants.DIRECTORY_CMDLINE + System.currentTimeMillis(), true);
                if (workingDirectory.exists() || workingDirectory.mkdirs()) {
                    //add the work directory to environment data
                    String[] i_e = new String[inputEnvironment.length + 1];
                    System.arraycopy(inputEnvironment, 0, i_e, 0, inputEnvironment.length);
                    // Adds the temporary directory as COMMAND_DIR, because prepareEnvironmentList
                    // only sets that key when a directory was given.
                    i_e[i_e.length - 1] = "COMMAND_DIR=" + workingDirectory.getAbsolutePath();
                    inputEnvironment = i_e;
                    removeDir = true;
                } else {
                    Logger.e(this, "execute", "Can't create directories path '" + workingDirectory.getAbsolutePath() + "'");
                    Logger.w(this, "execute", "Error executing command, can't create temporary working directory.");
                    exeError += "\nError executing command, can't create temporary working directory.";
                    workingDirectory = null;
                    removeDir = false;
                }
            } else {
                removeDir = false;
            }

            if (workingDirectory != null) {
                File fileEnv = new File(workingDirectory, ".env");
                try {
                    // Opened in append mode, so an existing .env file in the caller's directory
                    // grows rather than being replaced.
                    FileOutputStream outputStream = new FileOutputStream(fileEnv, true);
                    try {
                        for (String i_e : inputEnvironment) {
                            outputStream.write((i_e + "\n").getBytes(Constants.CHARSET));
                        }
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Logger.w(this, "execute", "Error saving .env file " + fileEnv.getAbsolutePath() + "!", ex);
                    exeError += "\nError saving .env file " + fileEnv.getAbsolutePath() + "!\n" + ex;
                    if (listener != null) {
                        listener.throwException("Error saving .env file " + fileEnv.getAbsolutePath() + "!", ex);
                    }
                }
            }

            try {

                // A null environment makes the child inherit this process's environment, so the
                // extra variables reach the command only through the .env file.
                process = launch(runtime, commands[0], null, workingDirectory);
                // The retry ran, so the first attempt's failure is not this command's.
                exitException = null;

            } catch(Exception ee) {

                // Replaces the notes gathered so far with this single message.
                exeError = "Error executing command without environment data.";
                Logger.w(this, "execute", exeError);

                if (listener != null) {
                    listener.throwException(exeError, ee);
                }

                process = null;
                exitException = ee;

            }

        }

        // When both launches fail, no output is read and the exit fields come only from the notes
        // and the exception.
        if (process!=null) {

            // Both streams are drained at the same time so the child cannot block on a full output
            // or error pipe.
            ThreadListen readInput = new ThreadListen(process.getInputStream(), 'I', listener);
            ThreadListen readError = new ThreadListen(process.getErrorStream(), 'E', listener);
            readInput.start();
            readError.start();

            //send all commands and close stream
            OutputStream output = process.getOutputStream();
            // Starts at 1 because entry 0 was the launched program; each further entry is written
            // as one line of input.
            for (int i = 1; i < commands.length; i++) {
                output.write((commands[i] + "\n").getBytes());
                command.append(commands[i]).append("\n");
                output.flush();
            }
            // Closing standard input sends end of file, so a shell reading commands can finish
            // after the last line.
            output.close();

            // automatically destroy after max milliseconds
            TimerTaskWaitMax waitMax = new TimerTaskWaitMax(this);
            timer.schedule(waitMax,
                    maxMilliseconds != null ? maxMilliseconds : 300000L); // 5 min -> Max time waiting to finish a command

            try {
                process.waitFor();
            } catch (Exception e) {
                exitException = e;
            }
            // Cancelled straight after waitFor so the task cannot destroy the process once it has
            // ended.
            waitMax.cancel();
            timer.purge();

            isFinished = true;

            exitValue = process.exitValue();

            // Bounded, as a child left running in the background can hold the pipes open.
            try {
                readInput.join(1000);
                readError.join(1000);
            } catch (InterruptedException e) {
                exitException = e;
            }

            // If a reader is still alive after its join timeout, closing here ends it, and its
            // text so far is returned.
            exitStandard = readInput.close();
            exitError = readError.close();

            process = null;

        }

        // The message is built in order: standard output, the collected notes, standard error,
        // then the exception and its stack trace, with a blank line between parts that are
        // present.
        exitMessage = exitStandard;
        if (exitMessage == null) {
            exitMessage = "";
        }

        if (exeError != null) {
            exitMessage += (exitMessage.length() > 0 ? "\n\n" : "") + exeError;
        }

        if (exitError != null && exitError.length()>0) {
            exitMessage += (exitMessage.length() > 0 ? "\n\n" : "") + exitError;
        }

        if (exitException != null) {
            StringBuilder strException = new StringBuilder(exitException.toString());
            for (StackTraceElement traceElement : exitException.getStackTrace()) {
                strException.append("\n    ").append(traceElement.toString());
            }
            // The exception text is added both to the error output and to the combined message.
            exitError = (exitError != null ? exitError : "") + (exitError != null && exitError.length() > 0 ? "\n\n" : "") + "EXCEPTION>>\n" + strException;
            exitMessage += (exitMessage.length() > 0 ? "\n\n" : "") + "EXCEPTION>>\n" + strException;
        }

        Logger.d(this, "execute", "[" + command + "](exitValue:" + exitValue + ")");
        Logger.d(this, "execute", "exit message:\n" + exitMessage.trim() + "\n*************");

        // Only the temporary directory made after a failed launch is removed; a caller's directory
        // is left alone.
        if (removeDir) {
            Logger.d(this, "execute", "Proceed with remove temporal directory " + workingDirectory.getAbsolutePath());
            ArrayList<?> noDelete = new FileUtils().removeRecursive(workingDirectory);
            if (noDelete!=null && noDelete.size()>0) {
                Logger.w(this, "execute", "This files '" + noDelete + "' can't be removed from temporal directory " + workingDirectory.getAbsolutePath());
            }
        }

        if (exitException != null) {
            // Thrown only after the exit fields are filled, so the caller can still read the
            // output through the getters while handling it.
            throw new Exception(exitException);
        }

        return this;

    }


    /**
     * Starts from the current process environment, lays the caller's map over it and then the
     * fixed keys over both, so a caller value for BASE_DIR, PLAYER_DIR, COMMAND_DIR, PLAYER_ID,
     * LICENSE, CLONE_WARS, APP_PACKAGE or APP_VERSION is replaced.
     */
    private String[] prepareEnvironmentList(Map<String, String> environment, File workingDirectory) {

        FileUtils fileUtils = new FileUtils();

        Map<String, String> inputEnvironment = new HashMap<>(System.getenv());

        if (environment != null) {
            inputEnvironment.putAll(environment);
        }

        inputEnvironment.put("BASE_DIR", fileUtils.getFile("nsign", true).getAbsolutePath());
        inputEnvironment.put("PLAYER_DIR", fileUtils.getFile("media", true).getAbsolutePath());

        if (workingDirectory != null) {
            inputEnvironment.put("COMMAND_DIR", workingDirectory.getAbsolutePath());
        }

        inputEnvironment.put("PLAYER_ID", Constants.PLAYER_ID);
        inputEnvironment.put("LICENSE", Constants.LICENSE);
        inputEnvironment.put("CLONE_WARS", Settings.getInstance().getCore().isCloneWars() ? "1" : "0");

        inputEnvironment.put("APP_PACKAGE", Constants.PACKAGE_NAME);
        inputEnvironment.put("APP_VERSION", Constants.VERSION_NAME);

        ArrayList<String> stringArrayArrayList = new ArrayList<>();

        // Turned into "KEY=VALUE" strings as Runtime.exec expects; the order follows the HashMap
        // and is not fixed.
        for (Map.Entry<String, String> entry : inputEnvironment.entrySet()) {
            stringArrayArrayList.add(entry.getKey() + "=" + entry.getValue());
        }
        String[] tempInput = new String[0];
        return stringArrayArrayList.toArray(tempInput);
    }


    /**
     * Example: "ls@@-l" is split into ["ls", "-l"] and each element is passed as one argument;
     * with USE_FIRST_CMD false it becomes "ls -l", which Runtime.exec splits on whitespace.
     */
    private Process launch(Runtime runtime, String command, String[] inputEnvironment, File workingDirectory) throws Exception {
        if(command.contains(FIRST_CMD_SEPARATOR) && USE_FIRST_CMD) {
            String[] cmdSplitted = command.split(FIRST_CMD_SEPARATOR);
            return runtime.exec(cmdSplitted, inputEnvironment, workingDirectory);
        } else {
            return runtime.exec(command.replaceAll(FIRST_CMD_SEPARATOR, " "), inputEnvironment, workingDirectory);
        }
    }


    /**
     * Force stop a process
     */
    public void force_finish() {

        // Flagged first so the timeout task, which checks this flag, does not act on a process
        // already being stopped.
        isInterrupted = true;
        try {
            // Destroying the process makes the waitFor in execute return, so execute continues to
            // collect results.
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.sendInterrupt();
        }

    }

    /**
     * Return if it was interrupted
     *
     * @return true if it was interrupted
     */
    public boolean isInterrupted() {
        return isInterrupted;
    }

    /**
     * Callbacks run on the reader threads, the timer thread or the thread calling execute, not on
     * one fixed thread.
     */
    public interface SystemCommandInterface {
        void readFromInput(byte[] bt, int length);

        void readFromError(byte[] bt, int length);

        void sendInterrupt();

        void reachMaxTime();

        void throwException(String message, Throwable e);
    }

    static class TimerTaskWaitMax extends TimerTask {

        private final SystemCommand s;

        private TimerTaskWaitMax(SystemCommand systemCommand) {
            super();
            s = systemCommand;
        }

        public void run() {
            // Acts only while the command is still running and not already stopped, then notifies
            // the listener before stopping the process.
            if (!s.isFinished && !s.isInterrupted) {
                if (s.listener != null) {
                    s.listener.reachMaxTime();
                }
                s.force_finish();
            }
        }

    }

}
