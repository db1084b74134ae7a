/*
 * Builds a password-recovery screen in code and sends the user ID and email that the user types to
 * a subscription service. Tapping Continue checks that at least one field is filled, shows a
 * blocking progress dialog and runs the client's resetPassword call on a new thread. That thread
 * posts an empty Message to a Handler made on the UI thread, which then reads the client's
 * response code and shows a success or an error dialog. The client object is the state the two
 * threads share. Closing either result dialog finishes the screen, but only the success path sets
 * RESULT_OK.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

/**
 * The screen is built without an XML layout. Each view gets a numeric id from the constants below
 * so that RelativeLayout rules can refer to one another.
 */
public class SubscriptionForgotActivity extends Activity implements TextView.OnEditorActionListener {
	
	static final String MESSAGE_PREAMBLE = "Please provide your unique User ID and/or email address, and we will email you a new password.";
	static final String MESSAGE_FORGOT_REQUIRED = "You must provide either a username or email address.  If you cannot remember your username and did not provide an email address when creating the account then you will need to contact customer support.";
	static final String MESSAGE_MAIL_ERROR = "We're sorry. We were able to locate your unique user ID but there was an error sending the email with your new password.  This may be because the email address you provided at the time you created your unique user ID and password was either empty or invalid.  If so, you will need to create a new unique user ID and password.  Please consider providing a valid email address so that our Customer Support Team can assist you in the event you forget your password.  Otherwise, please try again later.";
	static final String MESSAGE_NOT_FOUND = "We're sorry, but the User ID and/or email you provided cannot be found. Please click Visit Support.";
	static final String MESSAGE_SUCCESS = "Thank you. Your user ID and password have been sent to the email address you provided.";
	static final String LOGTAG = SubscriptionForgotActivity.class.getSimpleName();
	/**
	 * These ids are used as anchors in RelativeLayout BELOW rules, so each must differ from the
	 * others or a rule would anchor to the wrong view.
	 */
	static final int VIEW_ID_LEFT_HEADER = 113;
	static final int VIEW_ID_PREAMBLE = 114;
	static final int VIEW_ID_EDIT_USERNAME = 102;
	static final int VIEW_ID_EDIT_EMAIL = 104;
	static final int VIEW_ID_LABEL_USERNAME = 110;
	static final int VIEW_ID_LABEL_EMAIL = 112;
	static final int VIEW_ID_RESET_BUTTON = 107;
	static final int VIEW_ID_SUPPORT_BUTTON = 115;
	static final int VIEW_ID_STATUS_MESSAGE = 109;
	static final int OFFSET_FROM_CENTER = 100;

	ScrollView scrollView;
	RelativeLayout relativeLayout;

	EditText editUsername;
	EditText editEmail;
	TextView labelUsername;
	TextView labelEmail;
	TextView preamble;
	TextView statusMessage;

	/**
	 * Read from the launch intent in onCreate, it supplies the splash images, the app name sent
	 * with the request and the support URL.
	 */
	SubscriptionActivity.SubscriptionConfig subscriptionConfig;
	/**
	 * Written by resetPassword on the worker thread and read on the UI thread after the handler
	 * message arrives. Its response code and message describe the last request.
	 */
	SubscriptionServiceClient subscriptionClient;
	Handler subscriptionHandler;
	/**
	 * A new dialog is created for each request, and the field stays null until the first Continue
	 * that passes the empty check, hence the null test in onDestroy.
	 */
	ProgressDialog progressDialog;

	Button resetButton;
	Button supportButton;
	Typeface typeface;

	@Override
	protected void onCreate(Bundle icicle) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(icicle);

		// Order matters here. The client, config and font must exist before createUi, which reads
		// the config's resources, and before any button tap uses them.
		subscriptionClient = new SubscriptionServiceClient(this);
		// The launching intent must carry a SubscriptionActivity.SubscriptionConfig under this
		// key, and the cast fails on any other type.
		subscriptionConfig = (SubscriptionActivity.SubscriptionConfig) getIntent().getExtras().get("extra.subscription.config");
		typeface = ResourcesCompat.getFont(this, R.font.app_font);

        createSubscriptionHandler();

        View view = createUi();
        setContentView(view);
	}

    void createSubscriptionHandler() {
        // The handler is built on the main thread in onCreate, so the no-argument Handler is bound
        // to the main looper and handleMessage runs there even though the worker thread sends the
        // message. The message content is ignored, because its arrival alone means the request
        // finished.
        subscriptionHandler = new Handler() {
            public void handleMessage(Message msg) {
                subscriptionRequestCompleted();
            }
        };
    }

	View createUi() {
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp;
		this.relativeLayout = rl;
		rl.setBackgroundColor(Color.argb(255, 255, 255, 255));

		// Added first and pinned to all four parent edges, the splash image sits behind every
		// later view as the background.
		ImageView view = new ImageView(this);
		view.setImageResource(subscriptionConfig
				.getScreenSplashResource());
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(view, rlp);

        // The preamble below is placed BELOW VIEW_ID_LEFT_HEADER, the id handed to this header
        // call, so the text starts under the logos.
        LogoHeaderCreator creator = new LogoHeaderCreator();
        creator.addHeader(this, rl, VIEW_ID_LEFT_HEADER, subscriptionConfig
                .getLeftSplashResource(), subscriptionConfig
                .getRightSplashResource());

		preamble = new AppCompatTextView(this);
		preamble.setId(VIEW_ID_PREAMBLE);
		preamble.setText(MESSAGE_PREAMBLE);
		preamble.setGravity(Gravity.BOTTOM);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes raw pixels, so these 20s are not scaled for screen density, unlike the
		// button height.
		rlp.setMargins(20, 0, 20, 0);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);

		rl.addView(preamble, rlp);

		labelUsername = new AppCompatTextView(this);
		labelUsername.setText("User ID:");
		labelUsername.setGravity(Gravity.CENTER);
		labelUsername.setId(VIEW_ID_LABEL_USERNAME);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 20, 20, 0);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
		rl.addView(labelUsername, rlp);

		editUsername = new EditText(this);
		editUsername.setId(VIEW_ID_EDIT_USERNAME);
		editUsername.setHint("Enter user id");
		// ANDing with the inverted multi-line flag clears only that bit, so the other input-type
		// bits stay and the field becomes single-line.
		editUsername.setInputType(editUsername.getInputType() & ~EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
		editUsername.setOnEditorActionListener(this);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 0, 20, 0);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_USERNAME);
		rl.addView(editUsername, rlp);

		labelEmail = new AppCompatTextView(this);
		labelEmail.setText("Email:");
		labelEmail.setGravity(Gravity.CENTER);
		labelEmail.setId(VIEW_ID_LABEL_EMAIL);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 0, 20, 0);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_USERNAME);
		rl.addView(labelEmail, rlp);

		editEmail = new EditText(this);
		editEmail.setId(VIEW_ID_EDIT_EMAIL);
		editEmail.setHint("Enter email address");
		editEmail.setInputType(editEmail.getInputType() & ~EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
		editEmail.setOnEditorActionListener(this);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 0, 20, 0);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_EMAIL);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(editEmail, rlp);

        // The value is 33 dp converted by DeviceUtil and then truncated by the int cast, so a
        // result of 49.5 becomes 49. Both buttons share this height.
        int buttonHeight = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, 33f);

		resetButton = new TorlenoBlueButton(this);
		resetButton.setText("Continue");
		resetButton.setId(VIEW_ID_RESET_BUTTON);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetPassword();
			}
		});
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
		rlp.setMargins(0, 20, 0, 0);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_EMAIL);
		rl.addView(resetButton, rlp);

		supportButton = new TorlenoBlueButton(this);
		supportButton.setText("Visit Support");
		supportButton.setId(VIEW_ID_SUPPORT_BUTTON);
		supportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSupportPage();
			}
		});
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_RESET_BUTTON);
		rlp.setMargins(0, 20, 0, 0);
		rl.addView(supportButton, rlp);


		// It starts empty and is filled only by the empty-fields check in resetPassword, because
		// server results go to dialogs instead.
		statusMessage = new AppCompatTextView(this);
		statusMessage.setText("");
		statusMessage.setGravity(Gravity.TOP);
		statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 0, 20, 20);
		rlp.addRule(RelativeLayout.BELOW, VIEW_ID_SUPPORT_BUTTON);
		// With both BELOW and ALIGN_PARENT_BOTTOM, the text spans from under the support button to
		// the bottom of the layout.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(statusMessage, rlp);

		// Wrapping the layout in a ScrollView lets the form and the long status text scroll when
		// they are taller than the screen.
		scrollView = new ScrollView(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		scrollView.setBackgroundColor(Color.argb(255,255,255,255));
		scrollView.addView(rl, flp);

		return scrollView;
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the default handling of the keyboard action key in place for both
		// fields.
		return false;
	}

	void resetPassword() {
		// The test is an exact match, so a field holding only spaces counts as filled. For
		// example, User ID " " with an empty email passes and a request is sent. When both fields
		// are empty, no request is made and the message appears in statusMessage.
		if(editUsername.getText().toString().equals("") && editEmail.getText().toString().equals("")) {
			statusMessage.setText(MESSAGE_FORGOT_REQUIRED);
			return;
		}
		showRequestWaitDialog();
		backgroundResetPassword();
	}

    void showRequestWaitDialog() {
        // Neither the back key nor an outside tap can close this dialog, so the user waits until
        // subscriptionRequestCompleted dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Generating new password.  Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

	void backgroundResetPassword() {
		// The network call runs off the UI thread, and each tap that passes validation starts a
		// new thread.
		new Thread(new Runnable() {
			public void run() {

                Log.i(getClass().getSimpleName(), "reset");
                subscriptionClient.resetPassword(editUsername.getText().toString(),
						editEmail.getText().toString(), subscriptionConfig.getAppName());
                Log.i(getClass().getSimpleName(), "done");

    			// The message is sent only after resetPassword returns, so when the handler runs,
    			// the client already holds this request's response code.
    			Message msg = Message.obtain();
                subscriptionHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs on the UI thread after the background call. It reads the response code that the client
	 * stored during resetPassword. A screen destroyed meanwhile, as on rotation, shows nothing.
	 */
	void subscriptionRequestCompleted() {
		if (isDestroyed()) return;
		progressDialog.dismiss();

		// response code 0 means the reset succeeded
		if (subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS) {
			showSubscriptionError();
		} else {
			showResetSuccess();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wait dialog goes with the screen; the request's result finds it destroyed.
		if (progressDialog != null) progressDialog.dismiss();
	}

    void showSupportPage() {
		// Opens the configured support URL in whichever app handles ACTION_VIEW for it, and this
		// screen stays on the back stack beneath it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionConfig.getSupportUrl()));
		startActivity(browserIntent);
    }

	/**
	 * The OK button calls cancel, so both OK and the back key reach the cancel listener, which
	 * sets RESULT_OK and finishes. Tapping outside the dialog is disabled.
	 */
	void showResetSuccess() {
		AlertDialog dialog = new AlertDialog
				.Builder(this)
				.setMessage(MESSAGE_SUCCESS)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						logi("reset dialog cancelled");
						progressDialog.dismiss();
						setResult(Activity.RESULT_OK);
						finish();
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The message TextView exists only once the dialog is shown, so the font is applied after
		// show(). If the lookup or the styling throws, the default font is kept.
		try {
			TextView messageText = dialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch(Exception exception) {
			// do nothing
		}
	}

	void showSubscriptionError() {
		// The message starts as the server's text and keeps it for any code not matched below.
		String message = subscriptionClient.getResponseCodeMessage();
		// 5: account not found, 6: mail sending failed, 18: use the server's message
		if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_WRONG_CREDENTIALS) {
			message = MESSAGE_NOT_FOUND;
		} else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_MAIL_TRANSPORT_ERROR) {
			message = MESSAGE_MAIL_ERROR;
		} else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_NOT_AVAILABLE) {
			message = subscriptionClient.getResponseCodeMessage();
		}
		AlertDialog dialog = new AlertDialog
				.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						logi("subscription error dialog cancelled");
						progressDialog.dismiss();
						// The screen finishes without calling setResult, so the caller gets the
						// Activity default result, RESULT_CANCELED.
						finish();
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		try {
			TextView messageText = dialog.findViewById(android.R.id.message);
			messageText.setTypeface(typeface);
		} catch(Exception exception) {
			// do nothing
		}
	}

    /**
     * A static helper so the anonymous listeners log under this class's simple name.
     */
    static void logi(String message) {
		Log.i(LOGTAG, message);
	}
}
