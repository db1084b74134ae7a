/*
 * Builds a registration form in code, checks it on the UI thread, and sends the new User ID,
 * password and email to the subscription service on a background thread. The worker thread calls
 * the shared SubscriptionServiceClient and then posts an empty message to a Handler made in
 * onCreate. That handler's callback reads the client's response code and either shows an error
 * dialog or stores the credentials through a DAO built from the config's factory class. The static
 * addLabel, addField and addButtonAndStatus helpers are also used by SubscriptionResetActivity to
 * build its form. onCreate must set subscriptionConfig before createUi runs, because the layout
 * reads it.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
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
import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen where a new user creates a User ID and password at the subscription service. On success
 * the new credentials are stored with no subscription time yet (the purchase adds it), and the
 * activity finishes with RESULT_OK once the user has read the confirmation.
 */
public class SubscriptionRegisterActivity extends Activity {

    /**
     * Tag for logi only; the other log calls in this class use getClass().getSimpleName() instead.
     */
    static final String LOGTAG = "SubscriptionRegisterActivity";

    static final String REGISTER_BUTTON_LABEL = "Create User ID and Password";
    /**
     * Shown as the preamble text between the header and the first label.
     */
    static final String MESSAGE_PREAMBLE =
            "Please choose a unique personal User ID and password, and give a valid email " +
            "address. We will only use the email address to help you with your password.";
    /**
     * Validation messages go in the status line below the button, one at a time; registerAccount
     * clears the line once every check passes.
     */
    static final String MESSAGE_NO_USERNAME = "Please enter a User ID to continue.";
    static final String MESSAGE_NO_PASSWORD = "Please enter a password to continue.";
    static final String MESSAGE_PASSWORD_MISMATCH = "The two passwords you entered do not match.";
    static final String MESSAGE_NO_EMAIL = "Please enter a valid email address to continue.";
    static final String MESSAGE_SUCCESS = "Your User ID and password have been created.";
    /**
     * Replaces MESSAGE_SUCCESS when purchaseRequired is set; the two differ only in the sentence
     * about the purchase.
     */
    static final String MESSAGE_SUCCESS_PURCHASE =
            "Your User ID and password have been created. You will now be asked to purchase a subscription.";
    /**
     * This and MESSAGE_SERVER_DOWN replace the client's own response text for their two codes; any
     * other failing code shows getResponseCodeMessage as it comes.
     */
    static final String MESSAGE_ACCOUNT_EXISTS =
            "We're sorry, but this User ID is already taken. Please choose another User ID, or " +
            "restore your User ID and password if it is yours.";
    static final String MESSAGE_SERVER_DOWN =
            "We're sorry, but our service to create your User ID is temporarily unavailable. " +
            "Please try again later.";

    /**
     * The BELOW rules in createUi and the helpers refer to these ids, so each must be distinct
     * within this layout. The values are not in screen order; the chain of belowId arguments alone
     * sets the order.
     */
    static final int VIEW_ID_LEFT_HEADER = 114;
    static final int VIEW_ID_PREAMBLE = 112;
    static final int VIEW_ID_LABEL_USERNAME = 110;
    static final int VIEW_ID_EDIT_USERNAME = 102;
    static final int VIEW_ID_LABEL_PASSWORD = 111;
    static final int VIEW_ID_EDIT_PASSWORD = 103;
    static final int VIEW_ID_LABEL_CONFIRM = 115;
    static final int VIEW_ID_EDIT_CONFIRM = 104;
    static final int VIEW_ID_LABEL_EMAIL = 116;
    static final int VIEW_ID_EDIT_EMAIL = 105;
    static final int VIEW_ID_REGISTER_BUTTON = 106;
    static final int VIEW_ID_STATUS_MESSAGE = 109;

    /**
     * Read from the intent extras. It supplies the splash and header images, the app name sent to
     * the service and the DAO factory class.
     */
    SubscriptionActivity.SubscriptionConfig subscriptionConfig;
    /**
     * Set from EXTRA_REGISTER_ONLY, false when the extra is absent; it only chooses which success
     * message is shown.
     */
    boolean purchaseRequired;
    /**
     * The worker thread writes into it during the request and the UI thread reads it afterwards;
     * the Handler message is the handoff between the two threads.
     */
    SubscriptionServiceClient subscriptionClient;
    Handler subscriptionHandler;
    /**
     * Replaced each time the wait dialog is shown; it stays null until the first request, which is
     * why onDestroy checks it.
     */
    ProgressDialog progressDialog;
    /**
     * Applied to the message text of the result dialogs.
     */
    Typeface typeface;

    ScrollView scrollView;
    RelativeLayout relativeLayout;
    /**
     * subscriptionRequestCompleted reads the User ID and password from these fields again, rather
     * than from the values that were sent.
     */
    EditText editUsername;
    EditText editPassword;
    EditText editConfirm;
    EditText editEmail;
    TextView statusMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        subscriptionClient = new SubscriptionServiceClient(this);
        // Both extras come from SubscriptionActivity.showCreateAccount.
        subscriptionConfig = (SubscriptionActivity.SubscriptionConfig) getIntent().getExtras()
                .get(SubscriptionActivity.EXTRA_SUBSCRIPTION_CONFIG);
        purchaseRequired = getIntent().getBooleanExtra(SubscriptionActivity.EXTRA_REGISTER_ONLY, false);
        typeface = ResourcesCompat.getFont(this, R.font.app_font);

        // Created on the main thread, so subscriptionRequestCompleted runs on the UI thread.
        subscriptionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                subscriptionRequestCompleted();
            }
        };
        // createUi reads subscriptionConfig, so it must run after the extras are read.
        setContentView(createUi());
    }

    /**
     * Stacks everything in one RelativeLayout inside a ScrollView so the form can scroll on short
     * screens. The splash is added first, so it is drawn behind every later view.
     */
    View createUi() {
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp;
        relativeLayout = rl;
        rl.setBackgroundColor(Color.argb(255, 255, 255, 255));

        // A resource id of 0 or less means no background image is shown.
        if (subscriptionConfig.getScreenSplashResource() > 0) {
            ImageView splash = new ImageView(this);
            splash.setImageResource(subscriptionConfig.getScreenSplashResource());
            splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addView(splash, rlp);
        }

        // The header call is given VIEW_ID_LEFT_HEADER, which the preamble's BELOW rule below
        // refers to.
        new LogoHeaderCreator().addHeader(this, rl, VIEW_ID_LEFT_HEADER,
                subscriptionConfig.getLeftSplashResource(), subscriptionConfig.getRightSplashResource());

        TextView preamble = new AppCompatTextView(this);
        preamble.setId(VIEW_ID_PREAMBLE);
        preamble.setText(MESSAGE_PREAMBLE);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins here and in the helpers are raw pixels, so they are not scaled by screen
        // density, unlike the button height.
        rlp.setMargins(20, 0, 20, 0);
        rlp.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        rl.addView(preamble, rlp);

        // Each label sits below the field before it, and each field below its label.
        addLabel(rl, "User ID:", VIEW_ID_LABEL_USERNAME, VIEW_ID_PREAMBLE);
        editUsername = addField(rl, "Enter user id", VIEW_ID_EDIT_USERNAME, VIEW_ID_LABEL_USERNAME, false);
        addLabel(rl, "Password:", VIEW_ID_LABEL_PASSWORD, VIEW_ID_EDIT_USERNAME);
        editPassword = addField(rl, "Enter password", VIEW_ID_EDIT_PASSWORD, VIEW_ID_LABEL_PASSWORD, true);
        addLabel(rl, "Confirm password:", VIEW_ID_LABEL_CONFIRM, VIEW_ID_EDIT_PASSWORD);
        editConfirm = addField(rl, "Enter password again", VIEW_ID_EDIT_CONFIRM, VIEW_ID_LABEL_CONFIRM, true);
        addLabel(rl, "Email:", VIEW_ID_LABEL_EMAIL, VIEW_ID_EDIT_CONFIRM);
        editEmail = addField(rl, "Enter email address", VIEW_ID_EDIT_EMAIL, VIEW_ID_LABEL_EMAIL, false);

        statusMessage = addButtonAndStatus(rl, REGISTER_BUTTON_LABEL, VIEW_ID_REGISTER_BUTTON,
                VIEW_ID_EDIT_EMAIL, VIEW_ID_STATUS_MESSAGE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount();
            }
        });

        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        scrollView.addView(rl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    /** Adds a label below the view with belowId; SubscriptionResetActivity builds its form the same way. */
    static void addLabel(RelativeLayout rl, String text, int id, int belowId) {
        TextView label = new AppCompatTextView(rl.getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setId(id);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(20, 10, 20, 0);
        rlp.addRule(RelativeLayout.BELOW, belowId);
        rl.addView(label, rlp);
    }

    /**
     * Returns the field so the caller can keep it for reading later. A secret field hides its text
     * through the transformation method only, leaving the input type as it was apart from the
     * multi-line flag.
     */
    static EditText addField(RelativeLayout rl, String hint, int id, int belowId, boolean secret) {
        EditText field = new EditText(rl.getContext());
        field.setId(id);
        field.setHint(hint);
        // One line per field.
        field.setInputType(field.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (secret) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(20, 0, 20, 0);
        rlp.addRule(RelativeLayout.BELOW, belowId);
        rl.addView(field, rlp);
        return field;
    }

    /**
     * Adds the form's button below belowId and, below the button, the line for the validation
     * messages, which it returns; the service's answers are shown in dialogs.
     */
    static TextView addButtonAndStatus(RelativeLayout rl, String label, int buttonId, int belowId,
            int statusId, View.OnClickListener listener) {
        Button button = new TorlenoBlueButton(rl.getContext());
        button.setText(label);
        button.setId(buttonId);
        button.setOnClickListener(listener);
        // The height is 33 device-independent units, converted by DeviceUtil; the width wraps the
        // label.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) new DeviceUtil().convertDeviceIndependentToPhysical(rl.getContext(), 33f));
        rlp.setMargins(0, 20, 0, 0);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, belowId);
        rl.addView(button, rlp);

        TextView status = new AppCompatTextView(rl.getContext());
        status.setId(statusId);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(20, 10, 20, 20);
        rlp.addRule(RelativeLayout.BELOW, buttonId);
        rl.addView(status, rlp);
        return status;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Checks the fields in screen order and shows the first problem below the button; only a
     * complete form goes to the service.
     */
    void registerAccount() {
        // Text is used exactly as typed, without trimming, so a User ID made only of spaces passes
        // the empty check.
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();
        String email = editEmail.getText().toString();

        if (username.equals("")) {
            statusMessage.setText(MESSAGE_NO_USERNAME);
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
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            statusMessage.setText(MESSAGE_NO_EMAIL);
            return;
        }
        statusMessage.setText("");
        // The wait dialog can't be cancelled, so the button can't be pressed again until the
        // answer arrives.
        showRequestWaitDialog();
        backgroundRegister(username, password, email);
    }

    void showRequestWaitDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating your User ID.  Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The network call runs off the main thread. The client keeps the outcome; the empty message
     * only signals that the outcome is ready and carries no data itself.
     */
    void backgroundRegister(final String username, final String password, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getSimpleName(), "register");
                // The response code is read only after this call returns and the message arrives,
                // so whatever the client records here is what subscriptionRequestCompleted sees.
                subscriptionClient.registerAccount(username, password, subscriptionConfig.getAppName(), email);
                Log.i(getClass().getSimpleName(), "done");
                subscriptionHandler.sendMessage(Message.obtain());
            }
        }).start();
    }

    /**
     * Runs on the UI thread. A new account has no subscription time yet, so its end date is the
     * epoch, the same date the service client gives a subscription without one.
     */
    void subscriptionRequestCompleted() {
        // Dismissed first, on errors and success alike.
        progressDialog.dismiss();
        int code = subscriptionClient.getResponseCode();
        // Example: CODE_ACCOUNT_ALREADY_EXISTS shows MESSAGE_ACCOUNT_EXISTS, while a failing code
        // with no case here shows the client's own message text.
        if (code != SubscriptionServiceClient.CODE_SUCCESS) {
            String message = subscriptionClient.getResponseCodeMessage();
            if (code == SubscriptionServiceClient.CODE_ACCOUNT_ALREADY_EXISTS) {
                message = MESSAGE_ACCOUNT_EXISTS;
            } else if (code == SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR) {
                message = MESSAGE_SERVER_DOWN;
            }
            showDialog(message, false);
            return;
        }

        SubscriptionDetails details = new SubscriptionDetails();
        details.setUsername(editUsername.getText().toString());
        details.setPassword(editPassword.getText().toString());
        details.setStartDate(Calendar.getInstance().getTime());
        details.setEndDate(new Date(0));
        // Stored before the dialog is shown, so the credentials are kept even if the screen is
        // already destroyed and no dialog appears.
        newDao().persistSubscription(details);
        logi("registered " + details.getUsername());

        showDialog(purchaseRequired ? MESSAGE_SUCCESS_PURCHASE : MESSAGE_SUCCESS, true);
    }

    /**
     * Made by reflection from the configured factory class, which needs a no-argument
     * constructor.
     */
    SubscriptionDao newDao() {
        // Class.newInstance builds the DAO, and setContext gives it this activity before use. Both
        // reflection failures become an unchecked RuntimeException that propagates out of
        // subscriptionRequestCompleted on the UI thread.
        try {
            SubscriptionDao dao = (SubscriptionDao) subscriptionConfig.getDaoFactory().newInstance();
            dao.setContext(this);
            return dao;
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }
    }

    /**
     * OK closes the dialog. After a success it also finishes with RESULT_OK; after an error the
     * form stays open for another try. A screen destroyed meanwhile, as on rotation, shows nothing.
     */
    void showDialog(String message, final boolean registered) {
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses cancel rather than dismiss, so the OnCancelListener below also runs
                        // when OK is pressed.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (registered) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                })
                .create();
        // Taps outside the dialog are ignored, but the back key still cancels it, and after a
        // success that also finishes the screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The message view is looked up after show(); if it is not found, the null lookup throws
        // into the catch.
        try {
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
