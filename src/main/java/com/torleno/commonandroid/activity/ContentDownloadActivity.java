/*
 * Runs the start-up content flow and ends by finishing with a result code for the caller. onCreate
 * calls startContentDownloadWithPrerequisites, which either shows an error dialog or starts a
 * worker thread that records whether an update exists in isActivityNeeded. That worker then calls
 * back on the UI thread into startBackgroundContentUpdateIfNeeded, which chooses one of four
 * outcomes: a background check, a yes/no prompt, an error dialog or an immediate RESULT_OK finish.
 * The static fields, including the update manager, both worker threads, progressHandler and the
 * resource ids, are shared by every instance, and contentUpdateManager must be set before the
 * activity starts. Download progress arrives as Handler messages, and failures pass through
 * showContentDownloadDialog and chooseErrorDialogStrategy into showRetryDownloadDialog.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.DecodeBitmapManager;
import com.torleno.commonandroid.util.PrefUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an activity that manages this flow<br>
 * 
 * If the app doesn't have content, it will download it and continue to the main
 * application<br>
 * If the app does have content, it will check if there is a new content
 * available, if there is no new content it will continue to the application
 * with the existing content, if there is new content available it will download
 * it and then continue to the application<br>
 * If an error occurs cancel the download progress show an error.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class ContentDownloadActivity extends Activity {
	// UI components IDs
	final static int VIEW_ID_TEXT_LABEL = 100;
	final static int VIEW_ID_CENTER = 101;

	// User interactions constants
	public static final String BUTTON_TEXT_OK = "OK";
	public static final String BUTTON_TEXT_SKIP = "Skip";

	// User interactions Messages
	private static final String NEW_CONTENT_AVAILABLE_MESSAGE = "New content is available; would you want to download it now?";
	private static final String CONTENT_HAS_EXPIRED_TITLE = "Content has expired";
	private static final String NO_INTERNET_CONNECTION_MESSAGE = "Unable to download content, no internet connection available.";
	private static final String ERROR_IN_SERVER_CONTENT_MESSAGE = "Unable to download new content. Will continue with existing content.";
	private static final String ERROR_DOWNLOAD_MESSAGE = "Unable to download content please check your device....";
	private static final String CONTENT_EXPIRE_SOON_MESSAGE = "The content you have will expire soon. Please update by ";
	private static final String CONTENT_EXPIRED_MESSAGE = "The content you have is expired. Please update by ";
	private static final String ERROR_DOWNLOAD_CONTENT_MESSAGE = "Unable to download new content, no internet connection available. Will continue with existing content.";

	/**
	 * ProgressDialog fills this with the current progress and the max, and both are in kilobytes
	 * here because each is divided by CONVERTOR_BYTES_TO_KB.
	 */
	private static final String PROGRESS_NUMBER_FORMAT = "%1d/%2d KB";

	/**
	 * onSaveInstanceState writes this key and startContentDownloadWithPrerequisites reads it, so a
	 * recreated screen resumes the progress bar instead of restarting at zero.
	 */
	private static final String LOADED_CONTENT_KEY = "loaded_content_key";

	// Application content info
	static boolean newContentIsAvialable;
	/**
	 * It is static so the setter can install it before launch, and activityNeeded dereferences it
	 * with no null check.
	 */
	static ContentUpdateManager contentUpdateManager;

	// The resource id to show for the container splash screen
	static int splashResourceId;

	// Constants for conversions
	private static final int CONVERTOR_BYTES_TO_KB = 1024;

	// Background worker threads
	static Thread contentCheckThread;
	/**
	 * A non-null value means a worker of that kind is running, and the start methods refuse to
	 * start a second one. The interrupt methods and showContentDownloadDialog set these back to
	 * null.
	 */
	static Thread contentDownloadThread;

	// Static, so a download that outlives its screen reports to the newest one's handler.
	static Handler progressHandler;

	// Progress Messages constants
	public static final int EMPTY_LOADED_SIZE = 0;
	/**
	 * It is used in two ways: as the result code returned to the caller through setResult, and as
	 * the actionMessage argument of showRetryDownloadDialog that forces that result.
	 */
	public static final int SHUT_DOWN_APP = 10001;

	/**
	 * These are the message codes that progressHandler handles.
	 */
	static final public int DOWNLOAD_PROGRESS = 500;
	public static final int DOWNLOAD_SIZE = 501;
	public static final int DOWNLOAD_COMPLETE = 502;
	public static final int DOWNLOAD_ERROR = 499;
	/**
	 * onSaveInstanceState adds this to the saved progress value.
	 */
	public static final int DOWNLOAD_PROGRESS_CORRECTION = 4;
	public static final int FULL_PROGRESS = 100;

	private ContentMetadataUtil contentMetadataUtil;
	/**
	 * It stays false until the worker in isContentUpdateAvailable sets it. The branching code
	 * reads it only after that worker has posted back to the UI thread.
	 */
	private boolean isActivityNeeded = false;
	static LruCache splashCache;

	Button continueBtn;
	AppCompatTextView versionText, applicationName, privacyPolicy;
	ImageView imageIcon;
	Typeface typeface;
	static int appIconResourceId;
	static int downloadMessageResourceId;

	ProgressDialog downloadProgress;

	/**
	 * Use this to set the {@link ContentDownloadActivity} to make available for
	 * different used cases and Applications
	 * 
	 * @param contentUpdateManagerParam
	 */
	public static void setContentUpdateManager(ContentUpdateManager contentUpdateManagerParam) {
		contentUpdateManager = contentUpdateManagerParam;
	}

	public static ContentUpdateManager getContentUpdateManager() {
		return contentUpdateManager;
	}

	public static void setSplashResource(int resourceId) {
		splashResourceId = resourceId;
	}

	public static void setAppIconResource(int resourceId) {
		appIconResourceId = resourceId;
	}

	public static void setSplashCache(LruCache cache) {
		splashCache = cache;
	}

	public static void setDownloadMessageResource(int resourceId) {
		downloadMessageResourceId = resourceId;
	}

	public static void setNewContentIsAvialable(boolean updateStatus) {
		// The check thread also sets this to true directly when it finds an update.
		newContentIsAvialable = updateStatus;
	}

	private class DownloadProgressDialog extends ProgressDialog {
		public DownloadProgressDialog(Context context) {
			super(context);
		}
	}

	// Network Status
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle extras = intent.getExtras();

			// The receiver reacts only when the broadcast reports that all connectivity is lost.
			// It then dismisses any progress dialog and goes through the error-dialog routing.
			if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

				showContentDownloadDialog();
			}
		}
	};

	/**
	 *
	 * @return true if the activity is need, false - if not
	 * @throws IOException
	 */
	public static boolean activityNeeded() throws IOException {

		// The callers catch the IOException: the check thread treats it like "no update", and the
		// first worker treats it by leaving isActivityNeeded unchanged.
		return getContentUpdateManager().isContentUpdateAvialable();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(this.getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentdownload_activity);

		// This call must come before the view lookups that follow, because it creates
		// contentMetadataUtil. The expiry check and both click listeners below dereference that
		// field.
		startContentDownloadWithPrerequisites(savedInstanceState);

		imageIcon = findViewById(R.id.img_appicon);
		continueBtn = findViewById(R.id.btn_continue);
		versionText = findViewById(R.id.txt_version);
		applicationName = findViewById(R.id.txt_product_name);
		privacyPolicy = findViewById(R.id.txt_privacy_policy);

		typeface = ResourcesCompat.getFont(this, R.font.app_font);

		// If the package lookup fails, the version text, product name and icon keep their layout
		// defaults.
		try {
			String versionName = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionText.setText("Version " + versionName + " (" + versionCode + ")");
			applicationName.setText(getString(R.string.app_long_name));
			imageIcon.setImageResource(appIconResourceId);
		} catch (PackageManager.NameNotFoundException e) {

		}

		continueBtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// The terms screen opens only when content exists and the eula_show_needed_key
				// preference is false.
				if (contentMetadataUtil.isAppHasContent(getBaseContext()) && !PrefUtil.getBooleanValue(ContentDownloadActivity.this, "eula_show_needed_key")) {
					showEulaContent();
				}
			}
		});
		try{
		// Continue is hidden when content has expired or the eula flag is set. If an exception is
		// thrown here, the button stays visible.
		if ((hasContentExpired(ContentDownloadActivity.this))
				|| (PrefUtil.getBooleanValue(ContentDownloadActivity.this, "eula_show_needed_key"))) {
			continueBtn.setVisibility(View.GONE);
		}}catch (Exception e){

		}


		privacyPolicy.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// This uses the same guard as the continue button.
				if (contentMetadataUtil.isAppHasContent(getBaseContext()) && !PrefUtil.getBooleanValue(ContentDownloadActivity.this, "eula_show_needed_key")) {
					Intent intent = new Intent(ContentDownloadActivity.this, PrivacyPolicyActivity.class);
					intent.putExtra("url", "https://www.privacy.example/privacy");
					startActivity(intent);
				}
			}
		});
	}

	void showEulaContent() {
		Intent in = new Intent(this, TermsAndConditionsActivity.class);
		Map<String, String> contentMap = new HashMap<String, String>();
		in.putExtra("asset", "Eula_Disclaimer.htm");
		// The token is mapped to the current year, and the terms screen receives the map as a
		// Serializable extra. Its result comes back in onActivityResult.
		contentMap.put(",,CURRENT_YEAR,,", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		in.putExtra("tokenMap", (Serializable) contentMap);
		startActivityForResult(in, 10);

	}


	private void startContentDownloadWithPrerequisites(Bundle savedInstanceState) {

		contentMetadataUtil = new ContentMetadataUtil();

		// This is in progress units (KB). It stays 0 unless a previous instance saved progress
		// while its dialog was showing.
		int loadedSize = EMPTY_LOADED_SIZE;
		if (savedInstanceState != null) {
			loadedSize = savedInstanceState.getInt(LOADED_CONTENT_KEY, EMPTY_LOADED_SIZE);
		}

		// A stored check error skips the update query and shows the default error text. The flag
		// is then cleared so the next launch takes the normal path.
		if(contentMetadataUtil.isAppHasContentCheckError(getBaseContext())){
			showRetryDownloadDialog("",EMPTY_LOADED_SIZE);
			PrefUtil.setValue(getBaseContext(), "has_content_check_error_key", false);
		} else {
			// This returns at once. The flow continues in the UI-thread callback, and the returned
			// boolean is ignored.
			isContentUpdateAvailable(loadedSize);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered only between onStart and onStop, so connectivity loss is
		// acted on only while the screen is visible.
		registerReceiver(networkChangeReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(networkChangeReceiver);
	}

	/**
	 * Decide from the current content state what to do next<br>
	 * <li>App doesn't have content: start a background check</li>
	 * <li>Update flag was set, or content expired outside the grace period:
	 * check for update if online, otherwise show an error</li>
	 * <li>Content in grace period or update available: offer the download or
	 * show an error</li>
	 * <li>Otherwise: start a background check</li>
	 *
	 */
	public void startBackgroundContentUpdateIfNeeded(int loadedSize) {

		Log.i("check", "in startBackgroudContent");
		// Branches are tested in order. For example, content that is present and expired outside
		// the grace period, with the update_content flag set, takes the update_content branch, not
		// the expiry branch.
		if (!contentMetadataUtil.isAppHasContent(getBaseContext())) {
			startBackgroundCheckForUpdate(loadedSize);
		} else if (PrefUtil.getBooleanValue(getBaseContext(),
				"update_content")) {
			// Online with an update starts the check. Online without an update finishes with
			// RESULT_OK. Offline shows a dialog whose OK returns SHUT_DOWN_APP.
			if (this.isNetworkAvailable()) {
				if (isActivityNeeded) {
					startBackgroundCheckForUpdate(loadedSize);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			} else {
				showRetryDownloadDialog("", SHUT_DOWN_APP);
			}
		} else if ((contentMetadataUtil.hasContentExpired(getBaseContext()))
				&& !ContentMetadataUtil.isInGracePeriod) {
			if (this.isNetworkAvailable()) {
				if (isActivityNeeded) {
					startBackgroundCheckForUpdate(loadedSize);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			} else {
				showRetryDownloadDialog("", SHUT_DOWN_APP);
			}
		} else if(contentMetadataUtil.isAppHasContent(getBaseContext()) && (ContentMetadataUtil.isInGracePeriod || isActivityNeeded)) {
			if (!this.isNetworkAvailable() || !isActivityNeeded) {
				chooseErrorDialogStrategy();
			} else {
				if(!contentMetadataUtil.isExpirationDialogShownToday(getBaseContext())){
					contentMetadataUtil.setExpirationDialogShownToday(getBaseContext());
					showYesOrNoDownloadDialog();
				}else{
					setResult(RESULT_OK);
					finish();
				}
			}
		} else {
			// This covers content that is present and unexpired, with no update and no grace
			// period. The check will normally find no update and end in showContentDownloadDialog.
			startBackgroundCheckForUpdate(loadedSize);
		}
	}

	private boolean isContentUpdateAvailable(final int loadedSize){
		// activityNeeded can throw IOException, so the query runs on a worker thread rather than
		// the UI thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					isActivityNeeded = activityNeeded();
					// The preference is reset before it is possibly set to true, so a completed
					// query never leaves a stale true. If activityNeeded throws, this line is
					// skipped and the old value remains.
					PrefUtil.setValue(getApplicationContext(),
							"new_update_available", false);
					if(isActivityNeeded) {
						PrefUtil.setValue(getApplicationContext(),
								"new_update_available", true);
					}
				} catch (IOException e) {

					Log.i(this.getClass().getSimpleName(),
							"Failed to update content available info  in PerfUtil: " + e.getMessage(), e);
				}finally {
					// The finally block posts the UI continuation even after an IOException, with
					// isActivityNeeded still holding its earlier value (false on a fresh
					// instance).
					runStartBackgroundContentUpdateIfNeeded(loadedSize);
				}
			}
		});
		t.start();

		// This returns the field as it stands before the worker sets it.
		return isActivityNeeded;
	}

	private void runStartBackgroundContentUpdateIfNeeded(final int loadedSize) {
		// The continuation shows dialogs and may call finish, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				startBackgroundContentUpdateIfNeeded(loadedSize);
			}
		});
	}

	/**
	 * Start background thread that check if there is new content available
	 */
	private void startBackgroundCheckForUpdate(final int loadedSize) {
		// A check already running, possibly started by an earlier instance, makes this call a
		// no-op.
		if (ContentDownloadActivity.contentCheckThread != null) {
			return;
		}

		ContentDownloadActivity.contentCheckThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The manager is queried again instead of reusing isActivityNeeded.
					// startBackgroundContentUpdate is called from this worker, but it posts its UI
					// work with runOnUiThread.
					if (ContentDownloadActivity.activityNeeded()) {
						ContentDownloadActivity.newContentIsAvialable = true;
						startBackgroundContentUpdate(loadedSize);
						// The worker clears its own static field after handing off, so a later
						// check can start. Interrupting itself only sets its interrupt flag.
						interruptContentCheckThread();

					} else {
						showContentDownloadDialog();
						interruptContentCheckThread();
					}
				} catch (IOException e) {
					showContentDownloadDialog();
					interruptContentCheckThread();
				}
			}
		});
		ContentDownloadActivity.contentCheckThread.start();
	}

	/**
	 * Start background thread that downloads the new content
	 */
	void startBackgroundContentUpdate(int loadedSize) {
		// With a download already running, for example after recreation, only the dialog is
		// rebuilt. That rebuild also creates a new progressHandler and gives it to the manager, so
		// the running download reports to this screen.
		if (ContentDownloadActivity.contentDownloadThread != null) {
			showDownloadProgress(loadedSize);
			return;
		}

		// Start progress dialog
		showDownloadProgress(loadedSize);

		ContentDownloadActivity.contentDownloadThread = new Thread(new Runnable() {
				public void run() {
					final ContentUpdateManager contentUpdateManager = getContentUpdateManager();

					try {
						// true posts DOWNLOAD_COMPLETE through progressHandler. false or
						// IOException hands off to showContentDownloadDialog.
						boolean isContentDownload = contentUpdateManager.isContentDownload();
						if (isContentDownload) {
							Message msg = Message.obtain();
							msg.what = DOWNLOAD_COMPLETE;
							progressHandler.sendMessage(msg);
							interruptContentDownloadThread();
						} else {
							showContentDownloadDialog();
							interruptContentDownloadThread();
						}

					} catch (IOException e) {

						showContentDownloadDialog();
						interruptContentDownloadThread();
					}
				}
			});

		ContentDownloadActivity.contentDownloadThread.start();
	}

	/**
	 * Interrupt the content check thread
	 */
	private void interruptContentCheckThread() {
		if (ContentDownloadActivity.contentCheckThread != null) {
			// Setting the field to null is what lets the start method's guard accept a new worker.
			ContentDownloadActivity.contentCheckThread.interrupt();
			ContentDownloadActivity.contentCheckThread = null;
		}
	}

	/**
	 * Interrupt the content download thread
	 */
	private void interruptContentDownloadThread() {
		if (ContentDownloadActivity.contentDownloadThread != null) {
			ContentDownloadActivity.contentDownloadThread.interrupt();
			ContentDownloadActivity.contentDownloadThread = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored, so the flow can end only through finish calls.
		return;
	}

	/**
	 * Dismiss the current displaying download progress dialog
	 */
	private void dismissDownloadProgressDialog() {
		if (downloadProgress != null && downloadProgress.isShowing()) {
			downloadProgress.dismiss();
		}
	}

	/**
	 * Builds a splash view in code. The image is loaded through DecodeBitmapManager with the
	 * shared splashCache, pinned to all four parent edges, and fit-centered over a fixed
	 * background color.
	 */
	View createUi() {
		final RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final ImageView pic = new ImageView(this);
		DecodeBitmapManager decodeBitmapManager = new DecodeBitmapManager();
		decodeBitmapManager.setmMemoryCache(splashCache);
		decodeBitmapManager.loadBitmap(getBaseContext(), splashResourceId, pic);
		pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		rl.addView(pic, lp);
		rl.setBackgroundColor(Color.rgb(16, 85, 140));

		return rl;
	}

	/**
	 * Show Content download progress dialog
	 */
	private void showDownloadProgress(final int loadedSize) {

		runOnUiThread(new Runnable() {
			public void run() {
				// Each call builds a new dialog and a new handler, replacing the previous ones in
				// the fields.
				downloadProgress = new DownloadProgressDialog(ContentDownloadActivity.this);
				downloadProgress.setMessage(getString(downloadMessageResourceId));
				if (contentMetadataUtil.hasContentExpired(getBaseContext())) {
					downloadProgress.setTitle(CONTENT_HAS_EXPIRED_TITLE);
				}
				downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadProgress.setProgressNumberFormat(PROGRESS_NUMBER_FORMAT);
				downloadProgress.setCancelable(false);
				// The cast applies to the byte count before the division, so the max is in KB. For
				// example, 5,242,880 bytes / 1024 gives 5120.
				downloadProgress.setMax((int) getContentUpdateManager().getContentInfo()
						.getSizeInBytes() / CONVERTOR_BYTES_TO_KB);
				downloadProgress.setProgress(loadedSize);
				downloadProgress.setIndeterminate(false);

				progressHandler = new Handler() {
					// The handler keeps a running byte total that starts from the restored KB
					// value. For example, 300 KB starts it at 307,200 bytes.
					long loadedBytes = loadedSize * CONVERTOR_BYTES_TO_KB;

					public void handleMessage(Message msg) {
						if (msg.what == DOWNLOAD_SIZE) {
							// The size message sets the max directly from arg1, with no
							// conversion.
							downloadProgress.setMax(msg.arg1);
						} else if (msg.what == DOWNLOAD_PROGRESS && downloadProgress.getProgress() < downloadProgress.getMax()) {
							loadedBytes += msg.arg1;
							downloadProgress.setProgress((int)loadedBytes / CONVERTOR_BYTES_TO_KB);
						} else if (msg.what == DOWNLOAD_COMPLETE) {
							// These three flags are cleared so that a later launch does not force
							// another update through the update_content branch.
							PrefUtil.setValue(getApplicationContext(), "new_update_available", false);
							PrefUtil.setValue(getApplicationContext(), "update_content", false);
							PrefUtil.setValue(getApplicationContext(), "update_content_if_db_key_error", false);
							if ((downloadProgress != null) && (downloadProgress.isShowing())) {
								downloadProgress.dismiss();
							}
							// With the eula flag set, the screen finishes with RESULT_OK.
							// Otherwise it stays open, and the continue button leads on to the
							// terms screen.
							if(PrefUtil.getBooleanValue(ContentDownloadActivity.this, "eula_show_needed_key")){
								setResult(RESULT_OK);
								finish();
							}
						} else if (msg.what == DOWNLOAD_ERROR) {
							downloadProgress.cancel();
						}
					}
				};
				// The manager receives the new handler, which is how its progress messages reach
				// this dialog.
				ContentDownloadActivity.contentUpdateManager.setProgressHandler(progressHandler);
				downloadProgress.show();
			}
		});
	}

	/**
	 * Show Content download dialog
	 */
	private void showContentDownloadDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Clearing both thread fields lets a later check or download start even if a
				// worker ended here without clearing its own field.
				dismissDownloadProgressDialog();
				ContentDownloadActivity.contentCheckThread = null;
				ContentDownloadActivity.contentDownloadThread = null;

				boolean isNetworkAvailable = isNetworkAvailable();
				// Offline cases are handled by chooseErrorDialogStrategy.
				if (!isNetworkAvailable) {
					chooseErrorDialogStrategy();
				} else if (isNetworkAvailable &&
						(contentMetadataUtil.isAppHasContent(getBaseContext()) && hasContentExpired(getBaseContext()))) {
					showRetryDownloadDialog(ERROR_IN_SERVER_CONTENT_MESSAGE, EMPTY_LOADED_SIZE);
				} else {
					// With no content, OK returns SHUT_DOWN_APP. With content present, unexpired
					// and the eula flag false, no dialog appears and the continue button remains.
					if (!contentMetadataUtil.isAppHasContent(getBaseContext())) {
						showRetryDownloadDialog(ERROR_DOWNLOAD_MESSAGE, SHUT_DOWN_APP);
					} else if (PrefUtil.getBooleanValue(ContentDownloadActivity.this, "eula_show_needed_key")) {
						// Continue is hidden once the terms are agreed, so this is the only way on.
						showRetryDownloadDialog(ERROR_IN_SERVER_CONTENT_MESSAGE, EMPTY_LOADED_SIZE);
					}
				}
			}
		});
	}

	private void chooseErrorDialogStrategy() {
		// Checks run in order. Content whose database does not work with the new key always shuts
		// down, even inside the grace period.
		if (contentMetadataUtil.isAppHasContent(getBaseContext()) &&
				!contentMetadataUtil.isDbWorkingWithNewKey(getBaseContext())) {
			showRetryDownloadDialog(NO_INTERNET_CONNECTION_MESSAGE, SHUT_DOWN_APP);
		} else if (contentMetadataUtil.isAppHasContent(getBaseContext()) && ContentMetadataUtil.isInGracePeriod) {
			// In the grace period with no update, the screen finishes with RESULT_OK. With an
			// update it shows the message first, and that dialog also continues with RESULT_OK.
			if (!isActivityNeeded) {
				setResult(RESULT_OK);
				finish();
			} else {
				showRetryDownloadDialog(ERROR_DOWNLOAD_CONTENT_MESSAGE, EMPTY_LOADED_SIZE);
			}
		} else if (contentMetadataUtil.isAppHasContent(getBaseContext()) &&
				!hasContentExpired(getBaseContext())) {
			showRetryDownloadDialog(ERROR_DOWNLOAD_CONTENT_MESSAGE, EMPTY_LOADED_SIZE);
		} else if (!isActivityNeeded && contentMetadataUtil.isAppHasContent(getBaseContext()) &&
				contentMetadataUtil.hasContentExpired(getBaseContext())) {
			showRetryDownloadDialog(NO_INTERNET_CONNECTION_MESSAGE, SHUT_DOWN_APP);
		} else {
			// This is reached when there is no content, or when content is expired and an update
			// exists. The OK handler still returns SHUT_DOWN_APP when there is no content.
			showRetryDownloadDialog("", EMPTY_LOADED_SIZE);
		}
	}

	/**
	 * Show error dialog; OK finishes the activity with a result
	 * 
	 * @param errorMessage
	 */
	void showRetryDownloadDialog(String errorMessage, final int actionMessage) {
		// An empty message means "use the default": the download error text, or the no-internet
		// text when offline.
		if (errorMessage.equalsIgnoreCase("")) {
			errorMessage = ERROR_DOWNLOAD_MESSAGE;
			if (!isNetworkAvailable())
				errorMessage = NO_INTERNET_CONNECTION_MESSAGE;
		}
		AlertDialog retryDownloadDialog = new AlertDialog.Builder(this)
				.setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton(BUTTON_TEXT_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Only SHUT_DOWN_APP counts as an action here, so any other value
								// (EMPTY_LOADED_SIZE in every caller) returns RESULT_OK when
								// content exists.
								if (!contentMetadataUtil.isAppHasContent(getBaseContext()) || actionMessage == SHUT_DOWN_APP) {
									setResult(SHUT_DOWN_APP);
								} else {
									setResult(RESULT_OK);
								}
								finish();
							}
						}).create();

		if (contentMetadataUtil.hasContentExpired(getBaseContext())) {
			retryDownloadDialog.setTitle(CONTENT_HAS_EXPIRED_TITLE);
		}
		retryDownloadDialog.show();
		// The message view is looked up after show(). Any failure leaves the default font.
		try {
			TextView textView = retryDownloadDialog.findViewById(android.R.id.message);
			textView.setTypeface(typeface);
		}catch (Exception e){

		}
	}

	/**
	 * Ask whether to download the new content now
	 *
	 */
	void showYesOrNoDownloadDialog() {

		AlertDialog downloadNewContentDialog = new AlertDialog.Builder(this)
				.setMessage(NEW_CONTENT_AVAILABLE_MESSAGE)
				.setCancelable(false)
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Yes starts the download from zero progress.
								startBackgroundContentUpdate(EMPTY_LOADED_SIZE);
							}
						})
				.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The date shown is the stored expiration value plus the grace
								// period, formatted by DateUtil.
								String expirationDate = DateUtil.getDate(
                                        PrefUtil.getLongValue(
                                                getBaseContext(),
                                                "content_expiration_date_key")
                                        + ContentMetadataUtil.GRACE_PERIOD_TIME);
								// Inside the grace period with an update, the text says the
								// content has expired; otherwise it says it will expire soon. Both
								// messages continue with RESULT_OK.
								if (ContentMetadataUtil.isInGracePeriod && isActivityNeeded) {
									showRetryDownloadDialog(CONTENT_EXPIRED_MESSAGE + expirationDate + ".", EMPTY_LOADED_SIZE);
								} else {
									showRetryDownloadDialog(CONTENT_EXPIRE_SOON_MESSAGE + expirationDate + ".", EMPTY_LOADED_SIZE);
								}

							}
						}).create();
		downloadNewContentDialog.show();
		try {
			TextView textView = downloadNewContentDialog.findViewById(android.R.id.message);
			textView.setTypeface(typeface);
		} catch (Exception e){

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (downloadProgress != null && downloadProgress.isShowing()) {
			// The value is saved only while the dialog is showing, with the correction added. For
			// example, 308 is saved as 312, and the new handler then starts at 312 × 1024 bytes.
			outState.putInt(LOADED_CONTENT_KEY, downloadProgress.getProgress() + DOWNLOAD_PROGRESS_CORRECTION);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (downloadProgress != null && downloadProgress.isShowing()) {
			// The dialog is dismissed so its window does not outlive the activity.
			downloadProgress.dismiss();
		}
	}
	boolean hasContentExpired(Context context) {
		return contentMetadataUtil.hasContentExpired(context);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the terms screen finishes this one. RESULT_OK is passed through and
		// anything else becomes RESULT_CANCELED, and the request code is not checked.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

	}
}
