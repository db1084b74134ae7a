/*
 * Builds an account-update form with the static helpers of SubscriptionRegisterActivity, checks it
 * on the UI thread, and sends the User ID from the intent with the new password and email to the
 * service on a background thread. The worker posts an empty message to a Handler made in onCreate,
 * whose callback reads the shared client's response code. On success the screen finishes with the
 * new password as its result; otherwise it shows the error and keeps the form open. Nothing is
 * stored here; the caller uses the returned password.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.SubscriptionServiceClient;

/**
 * Screen for an account that the service asks to update (code 19 on restore): the user confirms
 * the email address and chooses a new password. On success it finishes with RESULT_OK and the new
 * password under "userPasskey", which the restore screen then signs in with.
 */
public class SubscriptionResetActivity extends Activity {

    static final String LOGTAG = "SubscriptionResetActivity";
    /**
     * Extra keys the caller must match. The config extra has to be present because createUi reads
     * it, while the email extra may be missing.
     */
    static final String EXTRA_SUBSCRIPTION_CONFIG = "extra.subscription.config";
    static final String EXTRA_USERNAME_UPDATE_ACCOUNT = "updateAccount";
    static final String EXTRA_EMAIL_UPDATE_ACCOUNT = "eMail";
    /**
     * Result extra key under which the new password is returned on success.
     */
    static final String USER_PASS_KEY = "userPasskey";

    static final String UPDATE_BUTTON_LABEL = "Update Account";
    /**
     * The %s is filled with the User ID from the intent; a missing User ID appears as the text
     * "null".
     */
    static final String MESSAGE_PREAMBLE =
            "Your account needs to be updated. Please confirm your email address and choose a " +
            "new password for User ID %s.";
    static final String MESSAGE_NO_PASSWORD = "Please enter a new password to continue.";
    static final String MESSAGE_PASSWORD_MISMATCH = "The two passwords you entered do not match.";
    static final String MESSAGE_NO_EMAIL = "Please enter a valid email address to continue.";
    static final String MESSAGE_SERVER_DOWN =
            "We're sorry, but our service to update your account is temporarily unavailable. " +
            "Please try again later.";

    /**
     * The BELOW chain in createUi refers to these ids, so each only needs to be unique within this
     * layout.
     */
    static final int VIEW_ID_LEFT_HEADER = 114;
    static final int VIEW_ID_PREAMBLE = 112;
    static final int VIEW_ID_LABEL_EMAIL = 110;
    static final int VIEW_ID_EDIT_EMAIL = 102;
    static final int VIEW_ID_LABEL_PASSWORD = 111;
    static final int VIEW_ID_EDIT_PASSWORD = 103;
    static final int VIEW_ID_LABEL_CONFIRM = 115;
    static final int VIEW_ID_EDIT_CONFIRM = 104;
    static final int VIEW_ID_UPDATE_BUTTON = 106;
    static final int VIEW_ID_STATUS_MESSAGE = 109;

    SubscriptionActivity.SubscriptionConfig subscriptionConfig;
    /**
     * Sent unchanged with the update; this screen has no field for editing it.
     */
    String username;
    SubscriptionServiceClient subscriptionClient;
    Handler subscriptionHandler;
    /**
     * Null until the first request, which is why onDestroy checks it.
     */
    ProgressDialog progressDialog;
    Typeface typeface;

    ScrollView scrollView;
    EditText editEmail;
    EditText editPassword;
    EditText editConfirm;
    TextView statusMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        subscriptionClient = new SubscriptionServiceClient(this);
        // SubscriptionRestoreActivity.showRestoreEmailPage passes the typed User ID, the email
        // from the service's answer (may be null) and the config.
        Bundle extras = getIntent().getExtras();
        subscriptionConfig = (SubscriptionActivity.SubscriptionConfig) extras.get(EXTRA_SUBSCRIPTION_CONFIG);
        username = extras.getString(EXTRA_USERNAME_UPDATE_ACCOUNT);
        typeface = ResourcesCompat.getFont(this, R.font.app_font);

        // Created on the main thread, so subscriptionRequestCompleted runs on the UI thread.
        subscriptionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                subscriptionRequestCompleted();
            }
        };
        // The email extra only pre-fills the field; when it is null the field starts empty.
        setContentView(createUi(extras.getString(EXTRA_EMAIL_UPDATE_ACCOUNT)));
    }

    /**
     * Unlike the registration form there is no splash background. The header, preamble and three
     * fields are chained with BELOW, followed by the button and the status line.
     */
    View createUi(String email) {
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp;
        rl.setBackgroundColor(Color.argb(255, 255, 255, 255));

        new LogoHeaderCreator().addHeader(this, rl, VIEW_ID_LEFT_HEADER,
                subscriptionConfig.getLeftSplashResource(), subscriptionConfig.getRightSplashResource());

        TextView preamble = new AppCompatTextView(this);
        preamble.setId(VIEW_ID_PREAMBLE);
        preamble.setText(String.format(MESSAGE_PREAMBLE, username));
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(20, 0, 20, 0);
        rlp.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        rl.addView(preamble, rlp);

        SubscriptionRegisterActivity.addLabel(rl, "Email:", VIEW_ID_LABEL_EMAIL, VIEW_ID_PREAMBLE);
        editEmail = SubscriptionRegisterActivity.addField(rl, "Enter email address", VIEW_ID_EDIT_EMAIL, VIEW_ID_LABEL_EMAIL, false);
        if (email != null) {
            editEmail.setText(email);
        }
        SubscriptionRegisterActivity.addLabel(rl, "New password:", VIEW_ID_LABEL_PASSWORD, VIEW_ID_EDIT_EMAIL);
        editPassword = SubscriptionRegisterActivity.addField(rl, "Enter new password", VIEW_ID_EDIT_PASSWORD, VIEW_ID_LABEL_PASSWORD, true);
        SubscriptionRegisterActivity.addLabel(rl, "Confirm new password:", VIEW_ID_LABEL_CONFIRM, VIEW_ID_EDIT_PASSWORD);
        editConfirm = SubscriptionRegisterActivity.addField(rl, "Enter new password again", VIEW_ID_EDIT_CONFIRM, VIEW_ID_LABEL_CONFIRM, true);

        statusMessage = SubscriptionRegisterActivity.addButtonAndStatus(rl, UPDATE_BUTTON_LABEL,
                VIEW_ID_UPDATE_BUTTON, VIEW_ID_EDIT_CONFIRM, VIEW_ID_STATUS_MESSAGE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAccount();
            }
        });

        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        scrollView.addView(rl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Checks the fields in screen order and shows the first problem below the button; only a
     * complete form goes to the service.
     */
    void updateAccount() {
        // Email is checked first, matching its place at the top of the form. For example, an empty
        // pre-filled email shows MESSAGE_NO_EMAIL before any password check runs.
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            statusMessage.setText(MESSAGE_NO_EMAIL);
            return;
        }
        if (password.equals("")) {
            statusMessage.setText(MESSAGE_NO_PASSWORD);
            return;
        }
        if (!password.equals(editConfirm.getText().toString())) {
            statusMessage.setText(MESSAGE_PASSWORD_MISMATCH);
            return;
        }
        statusMessage.setText("");
        // The wait dialog can't be cancelled, so no second request can start until this one
        // answers.
        showRequestWaitDialog();
        backgroundUpdate(password, email);
    }

    void showRequestWaitDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating your account.  Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The User ID comes from the intent, not from a field; the app name comes from the config.
     */
    void backgroundUpdate(final String password, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getSimpleName(), "update account");
                subscriptionClient.updateAccount(username, password, subscriptionConfig.getAppName(), email);
                Log.i(getClass().getSimpleName(), "done");
                // The message carries no data; subscriptionRequestCompleted reads the outcome from
                // the client.
                subscriptionHandler.sendMessage(Message.obtain());
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Success hands the new password back to the restore screen; an error
     * is shown and the form stays open.
     */
    void subscriptionRequestCompleted() {
        progressDialog.dismiss();
        int code = subscriptionClient.getResponseCode();
        if (code == SubscriptionServiceClient.CODE_SUCCESS) {
            logi("account updated");
            Intent result = new Intent();
            // The password is read from the field again when the answer arrives, and the caller
            // signs in with it.
            result.putExtra(USER_PASS_KEY, editPassword.getText().toString());
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        // Only the communication error gets this screen's own text; every other failing code shows
        // the client's message as it comes.
        String message = subscriptionClient.getResponseCodeMessage();
        if (code == SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR) {
            message = MESSAGE_SERVER_DOWN;
        }
        showErrorDialog(message);
    }

    /**
     * A screen destroyed meanwhile, as on rotation, shows nothing.
     */
    void showErrorDialog(String message) {
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel closes the dialog; with no cancel listener set, the form simply
                        // stays open for another try.
                        dialog.cancel();
                    }
                })
                .create();
        // Taps outside the dialog are ignored, so it closes only through OK or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            // Looked up after show(); if the view is not found, the null lookup throws into the
            // catch.
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTypeface(typeface);
        } catch (Exception e) {
            // the default font stays
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wait dialog goes with the screen; a request still running finds it dismissed.
        if (progressDialog != null) progressDialog.dismiss();
    }

    static void logi(String message) {
        Log.i(LOGTAG, message);
    }
}
