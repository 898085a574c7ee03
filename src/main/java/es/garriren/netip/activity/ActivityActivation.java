/*
 * Runs the activation screen: it checks connectivity, downloads the theme once, then runs
 * activation until it succeeds, and then opens ActivityInit and finishes. runTesting is the
 * central step and runs off the main thread. Depending on downloadingTheme, it starts the theme
 * sync (WAIT), only reports progress (RUN) or starts ActivationAsync (END). Sync, activation and
 * connectivity callbacks feed back into runTesting, directly, after a 750 ms pause or through a 10
 * s Timer. Most view updates are wrapped in RunnableUI and posted to the main thread.
 */
package es.garriren.netip.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.service_tasks.ActivationAsync;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityActivation extends ActivityBase implements ActivationAsync.ActivationAsync_Interface,
		UpdateCurrentSync.UpdateCurrentSyncInterface,
		ConnectivityController.ConnectivityControllerInterface {

	private TextView textAlert;
	private ProgressBar progressBar;
	private TextView textLicense;
	private TextView textLicenseTopLeft;

	private ImageView imageQR;
	private Bitmap bitmapQR;
	private TextView textQR;
	/**
	 * QR target URL from the last activation data; clicks on the QR image, link or license open it
	 * only when it is non-empty.
	 */
	private String urlCode;

	/**
	 * Id of the first progress stream seen; it is never reset, so later streams with other ids
	 * never move the bar.
	 */
	private String progressBarMainId;

	private final int DOWNLOADING_THEME_WAIT = 0;
	private final int DOWNLOADING_THEME_RUN = 1;
	private final int DOWNLOADING_THEME_END = 2;
	/**
	 * Moves WAIT to RUN in progressStart and to END in updateCurrentSync_Finish, and goes back to
	 * WAIT on a connectivity or activation failure, so the theme is synced again before each new
	 * activation attempt.
	 */
	private int downloadingTheme = DOWNLOADING_THEME_WAIT;

	/**
	 * Holds at most one pending 10 s retry of runTesting, and is null when none is scheduled.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		textAlert = findViewById(R.id.activationAlert);
		progressBar = findViewById(R.id.progressBar);

		ThemeController.setInterface(this);

		textLicense = findViewById(R.id.activationCode);
		textLicense.setText(Constants.LICENSE);
		textLicenseTopLeft = findViewById(R.id.activationCodeTopLeft);
		textLicenseTopLeft.setText(Constants.LICENSE);

		imageQR = findViewById(R.id.activationQR);
		textQR = findViewById(R.id.activationTextPair);

		checkShowFields();

		bitmapQR = null;
	}

	@Override
	protected void onPause() {
		// Cancels the pending retry so runTesting does not fire while the screen is paused.
		stopTimer();
		super.onPause();
	}

	//======================================================
	// intial activity steps
	//======================================================
	protected void init(){
		super.init();
		// runTesting does a blocking network check, so it runs on a worker thread.
		new Thread(){ @Override public void run() { runTesting(); } }.start();
	}

	//======================================================
	// manage clicks on buttons
	//======================================================
	@Override
	public void onClickButton(View view) {
		int resource = view.getId();
		if(resource == R.id.activationInfo) {
			Intent i = new Intent(this, ActivityInfo.class);
			startActivity(i);

		} else if (resource == R.id.activationSettings) {
			AndroidController.openSettings(this);

		} else if(resource == R.id.activationQR || resource == R.id.activationLinkGo
				|| resource == R.id.activationCode || resource == R.id.activationCodeTopLeft) {
			if(urlCode != null && urlCode.length() > 0) {
				try {
					stopKioskMode();
					Intent i = new Intent();
					i.setData(Uri.parse(urlCode));
					i.setAction(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					// Launches the URL in a separate task that is kept out of the recent-apps
					// list.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);

				} catch (Exception e) {
					Logger.e(this, "onClickButton", "Error opening browser for this url > " + urlCode, e);
				}

			}

		}

	}

	public void onClickView(View view){
		onClickButton(view);
	}

	/**
	 * Left empty so the back key cannot leave the activation screen.
	 */
	public void onBackPressed() {}

	//======================================================
	// Service to get data from license
	//======================================================
	@Override
	public void getResult(boolean isOk, String message, ActivationAsync.Data data) {
		// Clears any pending retry: success leaves the screen, and failure schedules a fresh one
		// below.
		stopTimer();
		
		if(isOk) {
			Intent i = new Intent(this, ActivityInit.class);
			startActivity(i);
			finish();
			
		} else {
			RunnableUI runOnUi = new RunnableUI()
					.setData(data)
					.setText(message);

			// Off the main thread the failure is reposted and handled by the else branch there, so
			// the view update, state reset and timer all happen on the main thread; runOnUi is
			// then unused.
			if(Looper.myLooper() != Looper.getMainLooper()) runOnUiThread(new RunnableGetResultUI(message, data));
			else {
				runOnUi.run();
				// With WAIT, the next runTesting syncs the theme again before retrying activation.
				downloadingTheme = DOWNLOADING_THEME_WAIT;

				startTimer();

				Logger.w(this, "getResult",
						"No activated [" + message + "][wait 10000ms]");
			}

		}

	}

	@Override
	public String progressStart(String id, int values) {
		downloadingTheme = DOWNLOADING_THEME_RUN;
		// The first caller's id becomes the main id, and progress calls with any other id are
		// ignored.
		if(progressBarMainId == null) progressBarMainId = id;
		runOnUiThread(new RunnableUI()
				.setProgressBar(progressBar).setShow(true)
				.setTotal(values).setValue(0));

		return id;
	}
	@Override
	public void progressValue(String id, int value) {
		if(progressBarMainId != null && progressBarMainId.equals(id)) // solo para el principal
			runOnUiThread(new RunnableUI().setProgressBar(progressBar).setValue(value));
	}
	@Override
	public void progressFinish(String id) {
		// Hides the bar and reapplies the theme. No text and no retry are set, so RunnableUI shows
		// the finished message without restarting runTesting.
		if(progressBarMainId != null && progressBarMainId.equals(id)) // solo para el principal
			runOnUiThread(new RunnableUI()
					.setProgressBar(progressBar).setShow(false)
					.setApply());
	}

	//======================================================
	// Apply custom theme
	//======================================================
	protected void applyTheme() {
		super.applyTheme();

		try {
			ThemeController.getInstance().applyTextMain(new TextView [] {
						findViewById(R.id.activationLinkGo),
						findViewById(R.id.activationCode),
						findViewById(R.id.activationCodeTopLeft),
					});
			ThemeController.getInstance().applyTextSecondary(new TextView [] {
						findViewById(R.id.activationWelcome),
						findViewById(R.id.activationCodeText),
						findViewById(R.id.activationAlert)
					});

		} catch (Exception e){ Logger.e(this, "applyTheme",
				"Getting Theme Controller custom instance", e); }
	}

	//======================================================
	// manage connectivity callback
	//======================================================
	@Override
	public void updateDeviceNetwork(ConnectivityController.DeviceNetwork deviceNetwork) {
		if (deviceNetwork != null) {
			// Once any network is reported, the listener unregisters and retests on a worker
			// thread; a null report keeps it registered.
			ConnectivityController.getInstance().removeFromService(this);
			new Thread(){ @Override public void run() { runTesting(); } }.start();
		}
	}

	//======================================================
	// manage Theme updater and its callback
	//======================================================
	@Override
	public void updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM from,
										 boolean isOk, boolean canceled) {

		Logger.i(this, "updateCurrentSync_Finish", "from: " + from
				+ ", result: " + isOk + ", canceled: " + canceled);

		// Drops the THEME sync instance so a later getInstance call starts a new one.
		UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);

		// Failed and canceled syncs also reach END, so activation goes ahead with whatever theme
		// is loaded.
		downloadingTheme = DOWNLOADING_THEME_END;
		runOnUiThread(new RunnableUI().setApply().setRetry());// apply Theme

	}

	//======================================================
	// thread to update ui
	//======================================================
	private class RunnableGetResultUI implements Runnable {
		/**
		 * Carries a failed result to the main thread, where calling getResult again takes its
		 * main-thread branch.
		 */
		private final ActivationAsync.Data data;
		private final String message;

		RunnableGetResultUI(String message, ActivationAsync.Data data) {
			this.message = message;
			this.data = data;
		}

		@Override
		public void run() { getResult(false, message, data); }
	}
	/**
	 * Single UI task whose optional fields pick the steps: a null or false field skips its step,
	 * and the setters chain.
	 */
	private class RunnableUI implements Runnable {
		private String text;
		private ProgressBar progressBar;
		private Integer total = null;
		private Integer value = null;
		private Boolean show = null;
		private boolean apply = false;
		private boolean retry = false;
		private ActivationAsync.Data data;

		RunnableUI setData(ActivationAsync.Data data) { this.data = data; return this; }
		RunnableUI setText(String s) { text = s; return this; }
		RunnableUI setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar; return this;
		}
		RunnableUI setTotal(int total) { this.total = total; return this; }
		RunnableUI setValue(int value) { this.value = value; return this; }
		RunnableUI setShow(boolean show) { this.show = show; return this; }
		RunnableUI setApply() { apply = true; return this; }
		RunnableUI setRetry() { retry = true; return this; }

		@Override
		public void run() {

			if(this.data != null) {

				// The labels and Constants.LICENSE are updated only when the pretty license
				// differs from the text now shown.
				String last = textLicense.getText().toString();
				boolean isEquals = this.data.getLicensePretty().equals(last);

				if (!isEquals) {
					Constants.LICENSE = NsignApplication.checkLicense(data.getLicense());

					String text = data.getLicensePretty();

					// Drops the interface prefix for display, so "eth=ABC" shows "ABC" and a bare
					// "eth=" shows an empty string.
					if (text.startsWith("eth=")) {
						if (text.length() > 4) text = text.substring(4);
						else text = "";
					} else if (text.startsWith("wlan=")) {
						if (text.length() > 5) text = text.substring(5);
						else text = "";
					}

					textLicense.setText(text);
					textLicenseTopLeft.setText(text);
				}

				// Redraws the QR code when the license changed, or when the image is not hidden,
				// the data has QR_CODE and no bitmap has been decoded yet.
				if (!isEquals || (imageQR.getVisibility() != View.GONE &&
						this.data.has("QR_CODE") && bitmapQR == null)) {

					if (this.data.has("QR_CODE")) {
						try {
							byte[] decodedString = Base64.decode(data.getQrCode(), Base64.NO_WRAP);
							// The QR payload is Base64 image bytes. If they do not decode to an
							// image, bitmapQR stays null and checkShowFields hides the image.
							bitmapQR = BitmapFactory.decodeByteArray(
									decodedString, 0, decodedString.length);
							imageQR.setImageBitmap(bitmapQR);
						} catch (Exception e) {
							Logger.e(this.getClass().getSimpleName(), "run",
									"Error adding QR", e);
							imageQR.setImageBitmap(null);
							bitmapQR = null;

						}

					} else {
						imageQR.setImageBitmap(null);
						bitmapQR = null;

					}

					urlCode = this.data.getQrUrl();
					String s = urlCode;
					if ((s.startsWith("http") || s.startsWith("https")) && s.contains(("://"))) {
						int i = s.indexOf("://");
						if (i > 0) s = s.substring(i + 3);
					}

					((TextView) findViewById(R.id.activationLinkGo)).setText(s);

				}
				// Recomputes field visibility now that the license, QR and link may have changed.
				checkShowFields();

			}

			if (text != null && text.length() > 0) {
				textAlert.setText(text);
				textAlert.setVisibility(View.VISIBLE);
			}
			if(progressBar != null) {
				if(show != null) {
					// Any show or hide of the progress bar also hides the alert text.
					textAlert.setVisibility(View.GONE);
					progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				}
				if(total != null) progressBar.setMax(total);
				if(value != null) progressBar.setProgress(value);
			}
			if(apply) {
				// Reloads the theme data before reapplying it to the views.
				ThemeController.getInstance().load();
				applyTheme();
				// Runs only when no message accompanies the apply. It shows the finished text and,
				// when a retry was requested, waits 750 ms, then retries, which now starts
				// activation because the state is END.
				if(text == null || text.length() == 0) {
					textAlert.setText(R.string.theme_downloading_finish);
					textAlert.setVisibility(View.VISIBLE);
					if(retry) new Thread() {
						@Override
						public void run() {
							try { sleep(750); } catch (Exception e) { e.printStackTrace(); }
							runTesting();
						}
					}.start();
				}
			}
		}
	}

	private void startTimer() {
		// Cancels an existing timer first so that only one retry is pending.
		if(this.timer != null) stopTimer();
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override public void run() {
				// Clears the field first because runTesting may schedule a new timer.
				timer = null;
				runTesting();
			}
		}, 10000);
		checkShowFields();
	}
	private void stopTimer() {
		if(this.timer != null) {
			this.timer.cancel();
			// purge drops the canceled task from the timer's queue.
			this.timer.purge();
			this.timer = null;
		}
	}

	private void checkShowFields() {
		// Reposts itself to the main thread when called from the timer or worker threads.
		if(Looper.myLooper() != Looper.getMainLooper()) runOnUiThread(this::checkShowFields);
		else {
			int value = View.INVISIBLE;
			// A null or empty license hides the license fields. The QR image and link row become
			// GONE unless there is a license and also a bitmap or link text.
			if(Constants.LICENSE == null || Constants.LICENSE.length() <= 0)
				value = View.INVISIBLE;
			else value = View.VISIBLE;
			imageQR.setVisibility(value != View.INVISIBLE && bitmapQR != null ? value : View.GONE);
			textQR.setVisibility(value);
			findViewById(R.id.activationLayoutGo).setVisibility(
					value != View.INVISIBLE && ((TextView) findViewById(R.id.activationLinkGo))
							.getText().length() > 0 ? value : View.GONE);
			findViewById(R.id.activationCodeText).setVisibility(value);
			textLicense.setVisibility(value);
			textLicenseTopLeft.setVisibility(value);
			((TextView) findViewById(R.id.activationCodeText)).setText(textQR.getVisibility() ==
					View.VISIBLE ? R.string.activation_enter_code : R.string.activation_code);
		}
	}

	private void runTesting() {
		// Zero means reachable. Status 2 shows the device-off text and waits for a connectivity
		// callback, while status 4 and any other failure retry after 10 s.
		int internet = Internet.check();
		// 0 means internet is reachable; any other value is an error status
		if(internet != 0) {
			downloadingTheme = DOWNLOADING_THEME_WAIT;

			if(internet == 2) {
				runOnUiThread(new RunnableUI().setText( getString(R.string.internet_device_off) ));
				ConnectivityController.getInstance().addToService(this);

			} else if(internet == 4) {
				runOnUiThread(new RunnableUI().setText( getString(R.string.internet_url_error) ));
				startTimer();

			} else {
				runOnUiThread(new RunnableUI().setText( getString(R.string.internet_ko) ));
				startTimer();
			}

		} else {
			// If the theme state is END, the final else starts activation; RUN only shows the
			// downloading message.
			if(downloadingTheme == DOWNLOADING_THEME_WAIT) {
				try {
					UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.THEME).start(
							this, this);
				} catch (Exception error) {
					// A sync that fails to start is handled as finished, so activation still runs
					// after the theme step.
					Logger.e(ActivityInit.class, "runTesting",
							"error con current sync", error);
					UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);
					updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM.THEME,
							false, false);
				}
			} else if(downloadingTheme == DOWNLOADING_THEME_RUN) {
				runOnUiThread(new RunnableUI().setText(getString(R.string.theme_downloading)));

			} else new ActivationAsync(this).start();
		}
	}

	@Override
	int getLayoutId() { return R.layout.activity_activation; }
	
}
