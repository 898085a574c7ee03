/*
 * Keeps the log directory trimmed and uploads past days' log files to the platform once a day.
 * updateConfig schedules run() every 24 hours, first after the delay to the configured initial
 * range. run lets only one pass through at a time using isRunning. process either deletes every
 * file that is not today's (logging disabled) or drops files past the retention cutoff, gzips
 * earlier days' files, and hands the resulting list to a private looper thread. That thread
 * uploads one file per posted task and retries failures, and the path that ends the pass clears
 * isRunning and quits the looper.
 */
package es.garriren.netip.controllers;

import android.os.Handler;
import android.os.Looper;

import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigLogs;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogsController implements Runnable, Config.ConfigInterface {

	/**
	 * Lazily created singleton; the upload tasks read and reset this instance's isRunning
	 * directly.
	 */
	private static LogsController instance;

	private final File dirLogs = (new FileUtils()).getFile(Constants.DIRECTORY_LOGS, true);

	private ScheduledFuture<?> scheduled = null;
	private ScheduledExecutorService scheduledExecutor = null;
	private ConfigLogs configLogs;

	/**
	 * Volatile because it is set under the lock in run but cleared from the looper thread when an
	 * upload pass ends.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Only the first pass that reaches the upload branch may use allowUploadAtStart to upload
	 * outside the range; that pass sets this to false.
	 */
	private boolean firstTime = true;


	public static synchronized LogsController getInstance() {
		if (LogsController.instance == null) {
			LogsController.instance = new LogsController();
		}
		return LogsController.instance;
	}


	private LogsController() { }


	public void run() {

		// No configuration has been received yet, so there are no rules for retention or uploads.
		if (configLogs == null) {
			return;
		}

		// Check-and-set under the lock, so the initial thread and the scheduler cannot both start
		// a pass.
		synchronized (this) {
			if (isRunning) {
				Logger.w(this, "run", "Just Running");
				return;
			}

			isRunning = true;
		}
		try {
			process();
		} catch (Exception e) {
			Logger.e(this, "run", "Error processing.", e);
		}
	}


	@Override
	public void updateConfig(Config config) {
		// A null argument falls back to the shared Config singleton.
		if (config == null) {
			config = Config.getInstance();
		}

		// Nothing happens unless the logs section differs by equals from the one already stored.
		if (configLogs == null || !configLogs.equals(config.getLogs())) {
			boolean changes;
			ConfigLogs configLogsOld = configLogs;
			configLogs = config.getLogs();

			// On the first configuration a one-off pass runs at once on its own thread, besides
			// the daily schedule below.
			if (configLogsOld == null) {
				// first time, process the first range
				changes = true;
				(new Thread(this, "LOGS_INITIAL_CHECK")).start();
				Logger.m(this, "updateConfig", "Initialize range.");
			} else {
				// Other changed fields are stored for later passes, but only the initial range or
				// the enabled flag forces rescheduling.
				changes = (!configLogsOld.getInitialRange().equals(configLogs.getInitialRange()) || configLogsOld.isEnabled() != configLogs.isEnabled());
				Logger.m(this, "updateConfig", "Update range required? " + (changes ? "yes" : "NO"));
			}

			if (changes) {
				// cancel(false) lets a pass already running finish, and shutting down the old
				// executor lets its thread end.
				if (scheduled != null) {
					scheduled.cancel(false);
					scheduled = null;
					scheduledExecutor.shutdown();
					Logger.i(this, "updateConfig", "Stopped previous task scheduled.");
				}

				// Schedule once a day, starting at the initial range
				ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				scheduledExecutor = scheduledExecutorService;
				long millis = configLogs.getDelayForInitialRange();
				// The period 86400000 ms is 24 hours, and the first run comes after millis.
				scheduled = scheduledExecutorService.scheduleAtFixedRate(this, millis, 86400000L, TimeUnit.MILLISECONDS);
				long hours = 0, minutes = 0, seconds = 0;

				// Splits the delay for the log line: 5,430,500 ms gives 1 hour, then 30 minutes,
				// then 30 seconds, with 500 millis left. The tests are strict, so exactly
				// 3,600,000 ms is shown as 60 minutes.
				if (millis > 3600000L) {
					hours = millis/3600000L;
					millis %= 3600000L;
				}

				if (millis > 60000L) {
					minutes = millis/60000L;
					millis %= 60000L;
				}

				if (millis > 1000L) {
					seconds = millis/1000L;
					millis %= 1000L;
				}

				Logger.i(this, "updateConfig", "Time for next process: "
								+ (hours > 0 ? hours + "hours " : "")
								+ (minutes > 0 ? minutes + "minutes " : "")
								+ (seconds > 0 ? seconds + "seconds " : "")
								+ millis + "millis");
			}
		}
	}


	/**
	 * Deletes every entry whose name does not end with today's formatted date, so only today's
	 * uncompressed file remains.
	 */
	private void clearLogs() {
		if (!dirLogs.exists()) {
			return;
		}

		File[] filesArr = dirLogs.listFiles();
		if (filesArr == null) {
			return;
		}

		String today = Constants.TODAY_FORMATTED();

		for (File file : filesArr) {
			if (file.exists() && !file.getName().endsWith(today) && !file.delete()) {
				Logger.w(this, "clearLogs", "File " + file.getName() + " can't be deleted.");
			}
		}
	}


	private void process() {
		if (!configLogs.isEnabled()) {
			clearLogs();
		} else if (dirLogs.exists()) {

			// Creating the info starts its looper thread and blocks until the handler exists, so
			// each exit below must quit that looper.
			LogsControllerInfo info = new LogsControllerInfo();

			String today = Constants.TODAY_FORMATTED();

			getFiles(info, today);

			if (info.mapFiles.size() == 0) {
				instance.isRunning = false;
				info.handler.getLooper().quit();
				return;
			}

			if (configLogs.isEnabled()) {

				boolean allowOutOfRange = false;

				if (!configLogs.isInRange()) {
					if (firstTime && configLogs.allowUploadAtStart()) {
						// First process intent, and need allow out of range upload flag
						Logger.i(this, "process", "Not in range, but first time and allow upload at start.");
						allowOutOfRange = true;
					}
				}

				if (configLogs.isInRange() || allowOutOfRange) {

					if (firstTime) {
						firstTime = false;
					}

					if (Constants.PLAYER_ID == null || Constants.PLAYER_ID.length() == 0) {
						Logger.w(this, "process", "Player not activated");
					} else {

						// Returns without clearing isRunning, because the upload tasks on the
						// looper thread clear it when they finish.
						sendToPlatform(info, allowOutOfRange);

						return;
					}
				}
			}
			info.handler.getLooper().quit();
		}

		instance.isRunning = false;
	}
	

	private void getFiles(LogsControllerInfo logsControllerInfo, String today) {
		FileUtils fileUtils = new FileUtils();
		// Matches names like "main.YYYY-MM-DD" or "main.YYYY-MM-DD.gz". Group 1 is the base name,
		// group 2 the date and group 3 the optional ".gz".
		Pattern pattern = Pattern.compile("^(.*)\\.(\\d{4}-\\d{2}-\\d{2})(\\.gz)?$");
		Matcher matcher;
		String name;
		String date;
		String extension;
		boolean isValid;
		int maxDaysSaved;
		ArrayList<String> arrayList;
		Map<String, ArrayList<String>> receptacle = new HashMap<>();
		String maxDate;

		// Config
		if (!configLogs.isEnabled()) {
			maxDaysSaved = 0;
		} else {
			maxDaysSaved = configLogs.getMaxDaysSaved();
		}

		// Read files
		maxDate = Constants.TODAY_FORMATTED(-(maxDaysSaved < 1 ? 0 : maxDaysSaved));
		String[] files = dirLogs.list();
		if (files != null && files.length > 0) {
			// Sorting orders each base name's files by date, so its upload list goes oldest first.
			Arrays.sort(files);
			for (String file : files) {
				matcher = pattern.matcher(file);
				if (matcher.find()) {
					name = matcher.group(1);
					date = matcher.group(2);
					extension = matcher.group(3);
					if (extension == null) {
						extension = "";
					}

					if (name != null && date != null) {
						isValid = true;

						// Dates are compared as strings, which orders them by time only when they
						// share the pattern's zero-padded form.
						if (maxDate.compareTo(date) > 0) {
							// this is old (remove if needed)
							File f = new File(dirLogs, file);
							if (f.delete()) {
								Logger.i(this, "getFiles", "Removed old logger file: " + file);
							} else {
								Logger.w(this, "getFiles", "Can't remove old logger file: " + file);
							}

							isValid = false;
						} else if (!extension.equals(".gz") && !today.equals(date)) {

							try {
								Logger.m(this, "getFiles", "Compressing " + file + " to gz");
								if (fileUtils.toGZip(new File(dirLogs, file), true)) {
									file = file + ".gz";
									Logger.i(this, "getFiles", "Compressed to " + file);
								} else {
									isValid = false;
								}

							} catch (Exception e) {
								Logger.m(this, "getFiles", "Error compressing " + file);
								isValid = false;
							}
						} else if (!extension.equals(".gz")) {
							// today's file is still in use
							isValid = false;
						}

						// Files are grouped by base name, and a name appears only if at least one
						// of its files is valid.
						if (isValid) {
							arrayList = receptacle.get(name);
							if (arrayList == null) {
								arrayList = new ArrayList<>();
								receptacle.put(name, arrayList);
							}
							arrayList.add(file);
						}
					} else {
						Logger.w(this, "getFiles", "Can't parse filename: " + file);
					}
				}

			}

			for (Map.Entry<String, ArrayList<String>> entry : receptacle.entrySet()) {
				logsControllerInfo.mapFiles.put(entry.getKey(), entry.getValue().toArray(new String[0]));
			}

		}

	}
	

	/**
	 * All grouped names go into a single pending queue. The upload task is posted even when the
	 * queue is empty, because that first step is what ends the pass and quits the looper.
	 */
	private void sendToPlatform(LogsControllerInfo logsControllerInfo, boolean allowOutOfRange) {
		for (Map.Entry<String, String[]> entry : logsControllerInfo.mapFiles.entrySet()) {
			logsControllerInfo.pendingList.addAll(Arrays.asList(entry.getValue()));
		}

		LogsControllerUploadProcess logsControllerUploadProcess = new LogsControllerUploadProcess(dirLogs, logsControllerInfo, allowOutOfRange);

		if (logsControllerInfo.pendingList.size() == 0) {
			Logger.i(this, "process", "No pending logs to upload.");
		} else {
			Logger.i(this, "process", logsControllerInfo.pendingList.size() + " file(s) to upload.");
			// Shared form fields sent with every file; the two flags are added only when their
			// settings are on.
			logsControllerInfo.mapPost.put("playerId", Constants.PLAYER_ID);
			logsControllerInfo.mapPost.put("apiKey", Constants.API_KEY);
			if (Settings.getInstance().getCore().isCloneWars()) {
				logsControllerInfo.mapPost.put("clone_wars", "1");
			}
			if (Settings.getInstance().isModeDebug()) {
				logsControllerInfo.mapPost.put("mode_debug", "1");
			}
		}

		logsControllerInfo.handler.post(logsControllerUploadProcess);

	}








	/**
	 * A thread that runs an Android Looper and holds the state for one pass. After the handoff,
	 * the queues and retry count are touched only by tasks posted to its handler.
	 */
	private static class LogsControllerInfo extends Thread {
		private Handler handler = null;
		private final Map<String, String[]> mapFiles = new HashMap<>();
		private final Internet internet = new Internet();
		private final Map<String, Object> mapPost = new HashMap<>();
		private final ArrayList<String> pendingList = new ArrayList<>();
		private final ArrayList<String> wrongList = new ArrayList<>();
		private final String url = Constants.MAKE_URL("ws/uploadfile");
		private int retries = 0;

		private LogsControllerInfo() {
			super("Logs");
			start();
			waitForHandler();
		}

		@Override
		public void run() {
			// The handler is assigned inside the monitor and notifyAll wakes waitForHandler, which
			// is blocked on this same object.
			Looper.prepare();
			synchronized (this) {
				handler = new Handler(Looper.myLooper());
				notifyAll();
			}
			Looper.loop();
		}

		private void waitForHandler() {
			synchronized (this) {
				// Waits in a loop to handle spurious wakeups. An interrupt is only printed, so
				// waiting continues until the handler exists.
				while (handler == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						Logger.e(this, "waitForHandler", "Waiting", e);
					}
				}
			}
		}
	}



	/**
	 * One step of the upload chain. Each run either ends the pass or posts a fresh instance, so
	 * only one step is queued at a time.
	 */
	private static class LogsControllerUploadProcess implements Runnable {

		private final File dirLogs;
		private final LogsControllerInfo info;
		private final boolean allowOutOfRange;

		private LogsControllerUploadProcess(File dirLogs, LogsControllerInfo info, boolean allowOutOfRange) {
			this.allowOutOfRange = allowOutOfRange;
			this.dirLogs = dirLogs;
			this.info = info;
		}

		@Override
		public void run() {
			// The live configuration is read again at every step, so turning logs off or leaving
			// the range stops the chain between files.
			if (!Config.getInstance().getLogs().isEnabled()) {
				Logger.w(this, "run", "Flag enabled logs change, now disabled.");
				instance.isRunning = false;
				info.handler.getLooper().quit();
				return;
			}

			if (!Config.getInstance().getLogs().isInRange()) {
				if (!allowOutOfRange) {
					Logger.w(this, "run", "Out of time range, check files and exit.");
					instance.isRunning = false;
					info.handler.getLooper().quit();
					return;
				} else {
					Logger.d(this, "run", "Out of time range, but flag allow out of range enabled.");
				}
			}

			if (ConnectivityController.getInstance().getDeviceNetworkConnected() == null) {
				Logger.w(this, "run", "Out of Connectivity, wait next retry time (no consume retry).");
				// With no network the step is posted again after the retry interval without
				// counting a retry, and it repeats until a connection appears.
				info.handler.postDelayed(new LogsControllerUploadProcess(dirLogs, info, allowOutOfRange), Config.getInstance().getLogs().getTimeBetweenRetries());
			} else {

				if (info.pendingList.size() == 0) {

					if (info.wrongList.size() > 0) {

						// Uses a strict comparison, so with numRetries 2 the counter goes 0 to 1,
						// 2, 3 and three retry rounds run before the fourth check stops the pass.
						if (info.retries > Config.getInstance().getLogs().getNumRetries()) {
							Logger.w(this, "run", "(" + info.retries + ") No more retries for today.");
							instance.isRunning = false;
							info.handler.getLooper().quit();
						} else {
							info.retries++;
							info.pendingList.addAll(info.wrongList);
							info.wrongList.clear();

							// Retry the failed uploads
							long millis = Config.getInstance().getLogs().getTimeBetweenRetries();
							String msg = millis + " millis";
							if (millis > 1000L) {
								long seconds = millis / 1000L;
								msg = seconds + " seconds";

								if (seconds > 60) {
									msg = (seconds / 60) + " minutes";
								}
							}

							Logger.i(this, "run", "Wait " + msg + " for next retry");
							info.handler.postDelayed(new LogsControllerUploadProcess(dirLogs, info, allowOutOfRange), millis);
						}
					} else {
						instance.isRunning = false;
						info.handler.getLooper().quit();
					}

				} else {

					upload();
				}
			}
		}

		private void upload() {

			// Takes one file from the head of the queue per step.
			String logFileName = info.pendingList.remove(0);
			File file = new File(dirLogs, logFileName);

			if (file.exists()) {

				// Copies the shared fields and adds the file itself, keyed by its own name.
				Map<String, Object> map = new HashMap<>(info.mapPost);
				map.put(file.getName(), file);
				String result = info.internet.getUrlData(Internet.download(info.url).setPost(map));

				// Success means the response contains "OK" in quotes. Any other response, or null,
				// puts the file on the retry list.
				if (result == null || !result.contains("\"OK\"")) {
					info.wrongList.add(logFileName);
					result = "ERROR";
				}

				Logger.i(this, "upload", "Log upload process of '" + file.getName() + "' and length '" + String.format(Locale.getDefault(), "%.3fMB", file.length() / 1024f / 1024f) + "' finish with result " + (result.contains("\"OK\"") ? "successfully" : result));

				// A file is deleted only after a successful upload.
				if (result.contains("\"OK\"") && !file.delete()) {
					Logger.w(this, "upload", "Can't delete file log: " + file.getName());
				}
			} else {
				Logger.w(this, "upload", "File " + file.getName() + " was deleted before.");
			}

			// The next step waits timeBetweenUploads ms, and a value of zero or less posts it at
			// once.
			long millis = Config.getInstance().getLogs().getTimeBetweenUploads();
			LogsControllerUploadProcess logsControllerUploadProcess = new LogsControllerUploadProcess(dirLogs, info, allowOutOfRange);

			if (millis > 0) {
				info.handler.postDelayed(logsControllerUploadProcess, millis);
			} else {
				info.handler.post(logsControllerUploadProcess);
			}
		}
	}
}
