/*
 * Restores a subscription on this device from a User ID and password the user already created. The
 * form is built in code and placed in a ScrollView. The restore button first rejects empty fields
 * and sends "$debug" input to a debug processor. Otherwise it shows a blocking wait dialog and
 * calls the subscription service on a worker thread. That thread stores its reply in the shared
 * subscription field and posts an empty message to subscriptionHandler. On the main thread the
 * handler either persists the credentials and finishes with RESULT_OK, or shows an error dialog.
 * One of those dialogs leads to an account update screen, whose OK result re-runs the fetch with
 * the password it returns.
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
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.torleno.commonandroid.util.DebugCommandProcessor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.util.Calendar;

public class SubscriptionRestoreActivity
    extends Activity
    implements TextView.OnEditorActionListener
{
    /**
     * Read from the launching intent in onCreate and passed on to the forgot and update screens.
     * It supplies the splash resources, app name, DAO factory and support URL used below.
     */
    SubscriptionActivity.SubscriptionConfig subscriptionConfig;

    RelativeLayout relativeLayout;
    ScrollView scrollView;
    TextView preamble;
    TextView labelUsername;
    EditText editUsername;
    TextView labelPassword;
    EditText editPassword;
    Button validateButton;
    Button forgotButton;
    Button supportButton;
    TextView statusMessage;
    AppCompatTextView sunsetMessages;

    /**
     * Keeps the response code, message and email from the last fetch, which the main thread reads
     * after the worker thread posts its message.
     */
    SubscriptionServiceClient subscriptionClient;
    /**
     * Written by a worker thread; its expiration becomes the stored end date in
     * subscriptionRequestCompleted.
     */
    SubscriptionServiceClient.SubscriptionInfo subscription;
    /**
     * Its handleMessage ignores the message content and only calls subscriptionRequestCompleted.
     */
    Handler subscriptionHandler;

    /**
     * Each showRequestWaitDialog call replaces it. It is dismissed on success, when an error
     * dialog is cancelled, and in onDestroy.
     */
    ProgressDialog progressDialog;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on
     * UPDATE_ACCOUNT_REQUEST.
     */
    final static int UPDATE_ACCOUNT_REQUEST = 2001;
    final static int FORGOT_REQUEST = 2000;

    Typeface typeface;

    private static final String SUNSET_PAID_USER_MESSAGE = "\nImportant Update: After November 30, 2022, this app will no longer be available. "
            + "If your organization subscribes to Micromedex online, please reinstall this application from the app store. "
            + "If you do not have a subscription to Micromedex online, we recommend a license to DynaMedex for individual access to trusted drug and disease content. "
            + "Contact Micromedex Support for any questions.\n";

    /**
     * Extra keys shared with the account update screen. The first two are sent by
     * showRestoreEmailPage, and USER_PASS_KEY is read back from its result.
     */
    String EXTRA_USERNAME_UPDATE_ACCOUNT = "updateAccount";
    String EXTRA_EMAIL_UPDATE_ACCOUNT = "eMail";
    String USER_PASS_KEY = "userPasskey";

    final static int OFFSET_FROM_CENTER = 100;

    /**
     * Each id lets a RelativeLayout BELOW rule name the view placed just above, which chains the
     * form from top to bottom.
     */
    final static int
            VIEW_ID_ABOVE_CENTER = 98,
            VIEW_ID_EDIT_USERNAME = 102,
            VIEW_ID_EDIT_PASSWORD = 103,
            VIEW_ID_VALIDATE_BUTTON = 106,
            VIEW_ID_FORGOT_BUTTON = 107,
            VIEW_ID_STATUS_MESSAGE = 109,
            VIEW_ID_LABEL_USERNAME = 110,
            VIEW_ID_LABEL_PASSWORD = 111,
            VIEW_ID_PREAMBLE = 112,
            VIEW_ID_SUPPORT_BUTTON = 113,
            VIEW_ID_LEFT_HEADER = 114,
            SUNSET_PAID_ID_STATUS_MESSAGE = 201
    ;

    final static String VALIDATE_BUTTON_LABEL = "Restore User ID and Password";

    final static String MESSAGE_PREAMBLE =
            "If you have already created a unique personal User ID and password, you can use the restore process to load this app on multiple devices, and to restore this app in the event that it is inadvertently deleted from this or any authorized device. Click 'Restore User ID and Password' to continue.";

    /**
     * The two missing-field messages go into statusMessage. The wrong-credentials and server-down
     * texts appear in alert dialogs.
     */
    final static String MESSAGE_NO_USERNAME = "Please enter your unique User ID to continue.";

    final static String MESSAGE_NO_PASSWORD = "Please provide your password to continue.";

    final static String MESSAGE_USER_WRONG = "We're sorry, but the User ID or password you entered was incorrect. Please enter the password you created or click on Forgot Password.";

    final static String MESSAGE_SERVER_DOWN = "We're sorry, but our service to restore your User ID is temporarily unavailable. We are actively working on getting the service back online. We appreciate your patience. Please try again later. If you need further assistance please contact our Customer Support Team.";

    final static String[] mChooseUrl = {"prod url","sandbox url"};

    /**
     * Tag used by logi.
     */
    final static String LOGTAG = "SubscriptionRestoreActivity";

    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        subscriptionClient = new SubscriptionServiceClient(this);

        // getExtras returns null when the intent carries no extras, so the launcher must put the
        // config under this key, as this screen does when it starts the forgot and reset screens.
        Intent i = getIntent();
        Bundle b = i.getExtras();
        subscriptionConfig =
            (SubscriptionActivity.SubscriptionConfig) b.get("extra.subscription.config");


        typeface= ResourcesCompat.getFont(this, R.font.app_font);

        // Made here, on the main thread, before any request can start.
        createSubscriptionHandler();
        setContentView(createUi());
    }

    void
    createSubscriptionHandler()
    {
        // The no-argument Handler binds to the current thread's Looper, which is the main thread
        // here, so the result handling and dialogs run on the UI thread.
        subscriptionHandler = new Handler()
        {
            @Override
            public void
            handleMessage(Message msg)
            {
                subscriptionRequestCompleted();
            }
        };
    }

    /**
     * Builds every view in code, stacks them with BELOW rules inside one RelativeLayout, and
     * returns that layout wrapped in a ScrollView. It also stores each widget in its field so
     * later methods can read and update it.
     */
    View
    createUi()
    {
        RelativeLayout relativeLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );


        // The local variable hides the field, so this keeps the field pointing at the same layout.
        this.relativeLayout = relativeLayout;
        relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

        //splash image
        if (subscriptionConfig.getScreenSplashResource() > 0) {
            // Drawn only for a positive resource id. With all four parent-edge rules it stretches
            // across the layout, and views added later draw over it.
            ImageView iv = new ImageView(this);
            iv.setImageResource(subscriptionConfig.getScreenSplashResource());

            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            relativeLayout.addView(iv, layoutParams);
        }

        // The preamble below is placed BELOW VIEW_ID_LEFT_HEADER, the id passed here to the header
        // builder.
        new LogoHeaderCreator().addHeader(this, relativeLayout, VIEW_ID_LEFT_HEADER
                , subscriptionConfig
                .getLeftSplashResource(), subscriptionConfig.getRightSplashResource());

        //preamble
        preamble = new AppCompatTextView(this);
        preamble.setId(VIEW_ID_PREAMBLE);
        preamble.setText(MESSAGE_PREAMBLE);
        preamble.setGravity(Gravity.BOTTOM);
        // A fresh params object for each view; reusing the one above would carry over the splash
        // image's four edge rules.
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        layoutParams.setMargins(20, 0, 20, 0);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        relativeLayout.addView(preamble, layoutParams);

        //label username
        labelUsername = new AppCompatTextView(this);
        labelUsername.setText("User ID:");
        labelUsername.setGravity(Gravity.CENTER);
        labelUsername.setId(VIEW_ID_LABEL_USERNAME);
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        layoutParams.setMargins(20, 20, 20, 0);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
        relativeLayout.addView(labelUsername, layoutParams);

        //edit username
        editUsername = new EditText(this);
        editUsername.setId(VIEW_ID_EDIT_USERNAME);
        editUsername.setHint("Enter user id");
        // Clears only the multi-line flag from the default input type and keeps every other bit,
        // so the field stays single-line.
        editUsername.setInputType(editUsername.getInputType()&~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // onEditorAction returns false, so keyboard actions get the platform's default handling
        // and never start validation.
        editUsername.setOnEditorActionListener(this);
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_USERNAME);
        relativeLayout.addView(editUsername, layoutParams);

        //label Password
        labelPassword = new AppCompatTextView(this);
        labelPassword.setText("Password:");
        labelPassword.setGravity(Gravity.CENTER);
        labelPassword.setId(VIEW_ID_LABEL_PASSWORD);
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_USERNAME);
        relativeLayout.addView(labelPassword, layoutParams);

        //edit Password
        editPassword = new EditText(this);
        editPassword.setId(VIEW_ID_EDIT_PASSWORD);
        editPassword.setHint("Enter password");
        editPassword.setInputType(editPassword.getInputType()&~InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Masks the typed characters on screen; getText still returns the plain password.
        editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        editPassword.setOnEditorActionListener(this);
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 0, 20, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LABEL_PASSWORD);
        relativeLayout.addView(editPassword, layoutParams);

        //button
        int buttonHeightPx
                = (int)new DeviceUtil().convertDeviceIndependentToPhysical(this, 33);
        validateButton = new TorlenoBlueButton(this);
        validateButton.setText(VALIDATE_BUTTON_LABEL);
        validateButton.setId(VIEW_ID_VALIDATE_BUTTON);
        validateButton.setOnClickListener(
            new View.OnClickListener()
                {
                    @Override
                    public void
                    onClick(View v)
                    {
                        validateAccount();
                    }
                }
            );
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                buttonHeightPx
                );
        layoutParams.setMargins(0, 20, 0, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_PASSWORD);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(validateButton, layoutParams);

        //forgot button
        forgotButton = new TorlenoBlueButton(this);
        forgotButton.setText("Forgot Password?  Click here");
        forgotButton.setId(VIEW_ID_FORGOT_BUTTON);
        forgotButton.setOnClickListener(
            new View.OnClickListener()
                {
                    @Override
                    public void
                    onClick(View v)
                    {
                        showForgotAccount();
                    }
                }
            );
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                buttonHeightPx
                );
        layoutParams.setMargins(0, 15, 0, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_VALIDATE_BUTTON);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(forgotButton, layoutParams);

        //support button
        supportButton = new TorlenoBlueButton(this);
        supportButton.setText("Visit Support");
        supportButton.setId(VIEW_ID_SUPPORT_BUTTON);
        supportButton.setOnClickListener(
            new View.OnClickListener()
                {
                    @Override
                    public void
                    onClick(View v)
                    {
                        showSupportPage();
                    }
                }
            );
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                buttonHeightPx
                );
        layoutParams.setMargins(0, 15, 0, 00);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_FORGOT_BUTTON);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(supportButton, layoutParams);

        //status message
        statusMessage = new AppCompatTextView(this);
        // Starts empty; validateAccount writes its missing-field messages here.
        statusMessage.setText("");
        statusMessage.setGravity(Gravity.TOP);
        statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
        layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        layoutParams.setMargins(20, 10, 20, 20);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUPPORT_BUTTON);
        relativeLayout.addView(statusMessage, layoutParams);

        //sunset status message

        sunsetMessages = new AppCompatTextView(this);
        // Fixed notice in red, added under the status text.
        sunsetMessages.setText(SUNSET_PAID_USER_MESSAGE);
        sunsetMessages.setTextColor(Color.RED);
        sunsetMessages.setId(SUNSET_PAID_ID_STATUS_MESSAGE);
        layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        layoutParams.setMargins(20, 0, 20, 00);
        // Anchored to statusMessage above, so the sunset text follows the status text.
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_STATUS_MESSAGE);
        relativeLayout.addView(sunsetMessages, layoutParams);

        //scroll view

        scrollView = new ScrollView(this);
        FrameLayout.LayoutParams scrollLayoutParams =
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
                );
        scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));

        // The RelativeLayout is the ScrollView's single child and fills it.
        scrollView.addView(relativeLayout, scrollLayoutParams);

        return scrollView;
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean
    onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Not consuming the action lets the editor's default behaviour run.
        return false;
    }

    /**
     * The checks run in order, username first, so with both fields empty only MESSAGE_NO_USERNAME
     * shows. Input made only of spaces is not empty here and goes on to the server.
     */
    void
    validateAccount()
    {
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();

        if(username.equals(""))
        {
            statusMessage.setText(MESSAGE_NO_USERNAME);
            return;
        }

        if(password.equals(""))
        {
            statusMessage.setText(MESSAGE_NO_PASSWORD);
            return;
        }

        // Both fields must start with "$debug" in any letter case, e.g. "$DEBUG reset" and
        // "$debugx". Only the username goes to the processor, both fields are cleared, and no
        // server call is made.
        if (username.toLowerCase().startsWith("$debug")
                && password.toLowerCase().startsWith("$debug"))
        {
            new DebugCommandProcessor().process(this, username);
            editUsername.setText("");
            editPassword.setText("");
        }
        else
        {
            // The dialog is shown before the thread starts, so it is already up when the result
            // arrives.
            showRequestWaitDialog();
            backgroundValidate();
        }
    }

    void
    showRequestWaitDialog()
    {
        // A new dialog each time. It cannot be cancelled by back or an outside touch, so only the
        // code paths above dismiss it.
        progressDialog =
            new ProgressDialog(this);
        progressDialog.setMessage("Validating, please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void
    backgroundValidate()
    {
        // The network call runs off the main thread. It reads the typed values when it runs,
        // writes subscription, and then hands control back through the handler.
        new Thread(
            new Runnable()
            {
                @Override
                public void
                run()
                {
                    Log.i(getClass().getSimpleName(), "fetch active");
                    subscription =
                        subscriptionClient.fetchActiveSubscription(
                            editUsername.getText().toString(),
                            editPassword.getText().toString(),
                            subscriptionConfig.getAppName()
                            );
                    Log.i(getClass().getSimpleName(), "done");
                    // An empty message: the handler reads the results from subscriptionClient and
                    // subscription instead.
                    Message msg = Message.obtain();
                    subscriptionHandler.sendMessage(msg);
                }
            }
            ).start();
    }

    /**
     * Builds the DAO by a reflective newInstance on the config's factory. Either reflection
     * failure is rethrown as a RuntimeException, which ends the success path.
     */
    SubscriptionDao
    newDao()
    {
        try {
            SubscriptionDao sd =
                (SubscriptionDao)subscriptionConfig.getDaoFactory().newInstance();
            // The DAO receives this activity as its context before it is used.
            sd.setContext(this);
            return sd;
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }
    }

    void
    subscriptionRequestCompleted()
    {

        // Any code other than success takes the error path. The wait dialog stays up under the
        // error dialog until that dialog is cancelled.
        if(subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS)
        {
            showSubscriptionError();
            return;
        }

        SubscriptionDao dao = newDao();

        SubscriptionDetails subDetails =
            new SubscriptionDetails();

        // Stores what the fields hold now; after an account update the password field holds the
        // returned pass key.
        subDetails.setUsername(editUsername.getText().toString());
        subDetails.setPassword(editPassword.getText().toString());

        // Start is the moment of restore and end is the server's expiration, e.g. a restore today
        // with an expiration a year away stores that one-year span.
        subDetails.setStartDate(Calendar.getInstance().getTime());
        subDetails.setEndDate(subscription.getExpiration());

        // Stored before the dialog is dismissed and the screen finishes, so the caller gets
        // RESULT_OK only after the subscription is persisted.
        dao.persistSubscription(subDetails);

        progressDialog.dismiss();

        Log.i(getClass().getSimpleName(), String.format("finished validation"));

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Codes 5 and -1 get fixed local messages. Code 19 offers the account update flow. Code 18 and
     * every other code show the server's own message. A screen destroyed meanwhile, as on
     * rotation, shows nothing.
     */
    void showSubscriptionError()
    {
        if (isDestroyed()) return;
        String errorMessage = subscriptionClient.getResponseCodeMessage();

        if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_WRONG_CREDENTIALS) {

            alertDialog(MESSAGE_USER_WRONG);
        }
        else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_COMMUNICATION_ERROR)
        {
            alertDialog(MESSAGE_SERVER_DOWN);
        }
        else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_NOT_AVAILABLE)
        {
            alertDialog(subscriptionClient.getResponseCodeMessage());
        }
        else if (subscriptionClient.getResponseCode() == SubscriptionServiceClient.CODE_SERVER_SERVICE_EMAIL_EXISTING_USER) {

            alertSubscriptionNewError(errorMessage);
        } else
        {
            alertDialog(errorMessage);
        }
    }

    @Override
    protected void
    onDestroy()
    {
        super.onDestroy();
        // The wait dialog goes with the screen; a request still running finds it dismissed.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Opens the forgot screen with the same config. Its result is only logged in onActivityResult.
     */
    void
    showForgotAccount()
    {
        Intent i = new Intent(this, SubscriptionForgotActivity.class);
        i.putExtra("extra.subscription.config", subscriptionConfig);
        startActivityForResult(i, FORGOT_REQUEST);
    }

    /**
     * Sends the typed User ID, the email the client kept from the last response, and the config to
     * the reset screen. Its OK result comes back through onActivityResult under
     * UPDATE_ACCOUNT_REQUEST.
     */
    void
    showRestoreEmailPage()
    {
        Intent i = new Intent(this, SubscriptionResetActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USERNAME_UPDATE_ACCOUNT, editUsername.getText().toString());
        bundle.putString(EXTRA_EMAIL_UPDATE_ACCOUNT, subscriptionClient.getEmail());
        i.putExtra("extra.subscription.config", subscriptionConfig);
        i.putExtras(bundle);

        startActivityForResult(i, UPDATE_ACCOUNT_REQUEST);

    }

    void
    showSupportPage()
    {
        // Opens the configured support address in whatever app handles ACTION_VIEW. If no app can
        // handle it, startActivity throws ActivityNotFoundException.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionConfig.getSupportUrl()));
        startActivity(i);
    }

    static void
    logi(String msg)
    {
        Log.i(LOGTAG, msg);
    }

    /**
     * Shows a one-button message. OK cancels the dialog, so both OK and back reach the cancel
     * listener, which removes the wait dialog left up by the failed request.
     */
    public void alertDialog(String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void
                            onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();

                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void
                            onCancel(DialogInterface dialog)
                            {

                                logi("subscription error dialog cancelled");

                                // Set by showRequestWaitDialog before any request, which is the
                                // only way this dialog appears.
                                progressDialog.dismiss();
                            }
                        }
                )
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The message view exists only after show(). Any failure while setting the font is
        // swallowed and the default font stays.
        try
        {
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTypeface(typeface);
        }
        catch(Exception e){}

    }

    /**
     * Works like alertDialog, but OK first starts the account update screen and then cancels. The
     * cancel also dismisses the wait dialog.
     */
    public void alertSubscriptionNewError(String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void
                    onClick(DialogInterface dialog, int which)
                    {
                        showRestoreEmailPage();
                        dialog.cancel();
                    }
                }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void
                    onCancel(DialogInterface dialog)
                    {

                        logi("subscription error dialog cancelled");

                        progressDialog.dismiss();
                    }
                }
                )
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try
        {
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            messageTextView.setTypeface(typeface);
        }
        catch(Exception e){}

    }

    /**
     * Repeats the restore with the pass key from the update screen: it creates a new main-thread
     * handler, puts the key in the password field, shows a fresh wait dialog, and fetches on a
     * worker thread. data must be non-null.
     */
    public void backgroundReturnTask(Intent data) {

        createSubscriptionHandler();

        String passKey = data.getStringExtra(USER_PASS_KEY);
        // The new password takes the typed one's place, so the stored credentials still sign in.
        editPassword.setText(passKey);

        showRequestWaitDialog();

        new Thread(
                new Runnable()
                {
                    @Override
                    public void
                    run()
                    {
                        Log.i(getClass().getSimpleName(), "fetch active");
                        subscription =
                                subscriptionClient.fetchActiveSubscription(
                                        editUsername.getText().toString(),
                                        passKey,
                                        subscriptionConfig.getAppName()
                                );
                        Log.i(getClass().getSimpleName(), "done");
                        Message msg = Message.obtain();
                        subscriptionHandler.sendMessage(msg);
                    }
                }
        ).start();

    }

    /**
     * Only an OK result for UPDATE_ACCOUNT_REQUEST acts. FORGOT_REQUEST results and non-OK results
     * are only logged, e.g. "completed activity 2000".
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        logi(String.format("completed activity %d", requestCode));
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_ACCOUNT_REQUEST)
            {
                backgroundReturnTask(data);
            }

        }
    }

}
