/*
 * Gates an app behind a user account and an active subscription, stored through a DAO whose class
 * the subclass names. onCreate copies the subclass's abstract settings into a serializable
 * SubscriptionConfig and then starts the restore activity at once. Whatever result that child, or
 * the register activity, returns is passed back to this activity's caller by onActivityResult,
 * which then finishes. The purchase path runs through showPurchaseDialog, the subclass's
 * startConfirmedPurchase and storePurchase hooks, purchaseProcess, activateSubscription and
 * finishStorePurchase. purchaseProcess must run before the last two, because it creates the
 * subscriptionClient they read. One shared progress dialog field is used by both the wait helpers
 * and the error dialog.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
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
import com.torleno.commonandroid.util.PurchaseClient;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Subclasses provide the app identity, the DAO class, purchase details and splash images through
 * the abstract getters, and implement the two purchase hooks.
 */
public abstract class SubscriptionActivity extends Activity {
    static final String LOGTAG = "SubscriptionActivity";
    static final String REGISTER_BUTTON_LABEL = "Create User ID and Password";
    static final String RESTORE_BUTTON_LABEL = "Restore User ID and Password";
    /**
     * EXTRA_REGISTER_ONLY carries getPurchaseRequiredAfterRegistration() to the register activity;
     * EXTRA_SUBSCRIPTION_CONFIG carries the serialized SubscriptionConfig to both child
     * activities.
     */
    static final String EXTRA_REGISTER_ONLY = "extra.register.only";
    static final String EXTRA_SUBSCRIPTION_CONFIG = "extra.subscription.config";

    /**
     * Fixed IDs let the RelativeLayout BELOW rules in createUi refer to sibling views; each view's
     * ID must be set before a later rule names it.
     */
    static final int VIEW_ID_CREATEFLOW_BUTTON = 100;
    static final int VIEW_ID_RESTOREFLOW_BUTTON = 101;
    static final int VIEW_ID_REGISTER_PREAMBLE = 102;
    static final int VIEW_ID_RESTORE_PREAMBLE = 103;
    static final int VIEW_ID_LEFT_HEADER = 104;

    /**
     * Request codes passed to startActivityForResult; onActivityResult only logs them and never
     * branches on them.
     */
    static final int REGISTER_REQUEST = 1001;
    static final int RESTORE_REQUEST = 1002;
    static final int PURCHASE_REQUEST = 1003;

    /**
     * The button label is joined into the text, so the message always names the button exactly as
     * it is labelled.
     */
    static final String MESSAGE_REGISTER_PREAMBLE =
            "Please create a unique personal User ID and password to access this app. " +
            "This process will allow you to load this app on multiple devices, and to " +
            "restore this app in the event that it is inadvertently deleted from this or " +
            "any authorized device. (Your User ID and password will not be required " +
            "every time you enter the app.)\n\n" +

            "You must provide a valid email address to access this application.  You " +
            "will be required to change your password every 90 days.  We will notify " +
            "you by email with a reset link.  Failing to provide a valid email address " +
            "will result in you losing access to your subscription.  (We will only use " +
            "this email address for password retrieval assistance, not for any " +
            "marketing purposes.)\n\n" +

            "Please memorize your unique User ID and password, as you will not be able " +
            "to change it at a later time. Click \"" + REGISTER_BUTTON_LABEL + "\" " +
            "to continue.";
    static final String MESSAGE_RESTORE_PREAMBLE =
            "If you have already created a unique personal User ID and password, " +
            "you can use the Restore process to load this app on multiple devices, " +
            "and to restore this app in the event that it is inadvertently deleted from " +
            "this or any authorized device. Click \"" + RESTORE_BUTTON_LABEL + "\" " +
            "to continue.";
    static final String MESSAGE_PURCHASE =
            "You need to purchase an annual subscription.  If you previously " +
                    "purchased a subscription, it has expired.  Please click Continue " +
                    "to renew your access.";
    static final String MESSAGE_PURCHASE_ERROR =
            "Your purchase was not successful.  Please try again later.";
    static final String MESSAGE_ACTIVATE_FAILED =
            "Error activating your subscription.  Please try again later.";
    static final String MESSAGE_BILLING_UNSUPPORTED =
            "Your device does not support purchases.";

    // member vars
    RelativeLayout relativeLayout;
    TextView registerPreamble;
    Button createFlowButton;
    TextView restorePreamble;
    Button restoreFlowButton;
    ProgressDialog progressDialog;
    PurchaseClient purchaseClient;
    ScrollView scrollView;
    /**
     * Created only in purchaseProcess; activateSubscription and finishStorePurchase dereference
     * it, so they need purchaseProcess to have run first.
     */
    SubscriptionServiceClient subscriptionClient;
    /**
     * Built in onCreate before any child activity starts, because both launch intents carry it.
     */
    SubscriptionConfig subscriptionConfig;
    /**
     * Loaded in onCreate and applied to the message text of the purchase and error dialogs.
     */
    Typeface typeface;

    // override these abstract methods
    public abstract String getSubscriptionAppName();
    /**
     * Must name a SubscriptionDao class with an accessible no-argument constructor, because newDao
     * creates it by reflection.
     */
    public abstract Class getSubscriptionDaoFactory();
    public abstract String getAppPublicKey();
    public abstract String getPurchaseItemId();
    public abstract boolean getPurchaseRequiredAfterRegistration();
    public abstract String getSupportUrl();
    /**
     * The default of 0 means no full-screen logo; createUi adds one only when this returns a value
     * greater than 0.
     */
    public int getScreenSplashResource() { return 0; }
    public abstract int getRightSplashResource();
    public abstract int getLeftSplashResource();
    protected abstract PurchaseClient getPurchaseClient();

    // implement these methods
    protected abstract void startConfirmedPurchase();
    protected abstract void storePurchase();

    /**
     * Builds a fresh DAO on every call and gives it the context. Reflection failures are rethrown
     * as unchecked RuntimeException, so a factory class that can't be created crashes the caller
     * rather than yielding null.
     */
    SubscriptionDao newDao(Context ctx) {
        SubscriptionDao dao = null;
        Class factoryClass = getSubscriptionDaoFactory();
        try {
            dao = (SubscriptionDao) factoryClass.newInstance();
            dao.setContext(ctx);
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }
        return dao;
    }

    /**
     * Returns true when there is no stored subscription, the username or password is null or
     * empty, or calcIsActive is false. Example: stored credentials "a"/"b" with calcIsActive false
     * give true. The null checks come first, so equals is never called on null.
     */
    public boolean activityNeeded(Context ctx) {
        SubscriptionDetails subscription = newDao(ctx).fetchSubscription();

        return  subscription == null ||
                subscription.getUsername() == null || subscription.getUsername().equals("") ||
                subscription.getPassword() == null || subscription.getPassword().equals("") ||
                subscription.calcIsActive() == false;
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logi("onCreate");
        super.onCreate(savedInstanceState);

        // create subscription config object
        subscriptionConfig = new SubscriptionConfig();
        subscriptionConfig.appName = getSubscriptionAppName();
        subscriptionConfig.daoFactory = getSubscriptionDaoFactory();
        subscriptionConfig.appPk = getAppPublicKey();
        subscriptionConfig.purchaseItemId = getPurchaseItemId();
        subscriptionConfig.supportUrl = getSupportUrl();
        subscriptionConfig.screenSplashId = getScreenSplashResource();
        subscriptionConfig.rightSplashId = getRightSplashResource();
        subscriptionConfig.leftSplashId = getLeftSplashResource();

        // grab the custom font
        typeface = ResourcesCompat.getFont(this, R.font.app_font);

        // start register/restore flow
        showRestoreAccount();
    }

    /**
     * Hides both flow buttons, so createUi must already have created them. It then creates the
     * service client and shows the wait dialog before the subclass's storePurchase runs.
     */
    void purchaseProcess() {
        createFlowButton.setVisibility(View.INVISIBLE);
        restoreFlowButton.setVisibility(View.INVISIBLE);
        subscriptionClient = new SubscriptionServiceClient(this);
        showWaitDialog();
        // defer the store purchase until after the wait dialog is shown
        final Handler handler = new Handler();
        // The Runnable is posted to this thread's looper, so it runs only after the current
        // message finishes and the dialog has had a chance to draw.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SubscriptionActivity.this.storePurchase();
            }
        });
    }

    /**
     * Allows at most one wait dialog: calls made while one is showing do nothing.
     */
    void showWaitDialog() {
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable by back press or an outside touch, so the user can't dismiss it while
        // work is still running.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void dismissWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showWaitDialog create a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Returns true at once if the stored subscription is already activated. Otherwise it activates
     * it on the service with today's date and stores the start and end dates. A stored
     * subscription must exist, since hasBeenActivated is called on the fetched value without a
     * null check.
     */
    boolean activateSubscription() {
        // return true if successful
        SubscriptionDao dao = newDao(this);
        SubscriptionDetails subscription = dao.fetchSubscription();
        Calendar calendar = Calendar.getInstance();

        if (subscription.hasBeenActivated()) {
            logi("already activated");
            return true;
        }

        // clear out the time of day from the activation date
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // activate the subscription
        subscriptionClient.activateSubscription(
                subscription.getUsername(),
                subscription.getPassword(),
                getSubscriptionAppName(),
                calendar.getTime());
        // On any non-success code it returns false before anything is persisted, and leaves the
        // code on subscriptionClient for finishStorePurchase to read.
        if (subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS) {
            return false;
        }

        // mark as activated
        subscription.setActivated(true);
        // The activated flag is persisted before the expiration fetch, so it is already recorded
        // if anything after this point fails.
        dao.persistSubscription(subscription);

        // fetch expiration date and store all the info
        SubscriptionServiceClient.SubscriptionInfo info =
                subscriptionClient.fetchActiveSubscription(
                        subscription.getUsername(),
                        subscription.getPassword(),
                        getSubscriptionAppName());
        // The start date is the same midnight value that was sent to the service, so the stored
        // and remote activation dates match.
        subscription.setStartDate(calendar.getTime());
        subscription.setEndDate(info.getExpiration());
        subscription.setExpired(false);
        dao.persistSubscription(subscription);
        logi("updated subscription");
        return true;
    }

    void finishStorePurchase() {
        logi("completed activate/consume");
        dismissWaitDialog();
        // Reads the response code of the most recent call on subscriptionClient, not a value
        // passed in. On failure it shows the activate error, whose dismissal finishes the
        // activity.
        if (subscriptionClient.getResponseCode() != SubscriptionServiceClient.CODE_SUCCESS) {
            showPurchaseErrorDialog(MESSAGE_ACTIVATE_FAILED);
        } else {
            SubscriptionDao dao = newDao(this);
            SubscriptionDetails subscription = dao.fetchSubscription();
            // On success the stored activated flag is reset to false and persisted. RESULT_OK then
            // goes back to the caller.
            subscription.setActivated(false);
            dao.persistSubscription(subscription);

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Builds the register or restore screen in code: a white RelativeLayout holding an optional
     * logo, the header, two preambles and two buttons, wrapped in a ScrollView. Views are chained
     * top to bottom with BELOW rules. It stores the view references in fields and returns the
     * scroller, which the caller must attach.
     */
    View createUi() {
        RelativeLayout rv = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rv.setBackgroundColor(Color.argb(255, 255, 255, 255));
        relativeLayout = rv;

        // add big logo in center of screen
        if (getScreenSplashResource() > 0) {
            ImageView screenLogo = new ImageView(this);
            screenLogo.setImageResource(getScreenSplashResource());
            screenLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rv.addView(screenLogo, params);
        }
        // add header bar
        LogoHeaderCreator logoHeaderCreator = new LogoHeaderCreator();
        logoHeaderCreator.addHeader(this, rv, VIEW_ID_LEFT_HEADER, getLeftSplashResource(), getRightSplashResource());

        // add register preamble
        registerPreamble = new AppCompatTextView(this);
        registerPreamble.setId(VIEW_ID_REGISTER_PREAMBLE);
        registerPreamble.setText(MESSAGE_REGISTER_PREAMBLE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the button height, which is converted from
        // density-independent units.
        params.setMargins(20, 0, 20, 0);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        rv.addView(registerPreamble, params);

        // compute button height
        final DeviceUtil util = new DeviceUtil();
        // 33 dp is converted to pixels once and reused for both button heights and for the top
        // margin above the restore preamble.
        int buttonHeight = (int)util.convertDeviceIndependentToPhysical(this, 33.0f);

        // add create flow button
        createFlowButton = new TorlenoBlueButton(this);
        createFlowButton.setText(REGISTER_BUTTON_LABEL);
        createFlowButton.setId(VIEW_ID_CREATEFLOW_BUTTON);
        createFlowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCreateAccount();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_REGISTER_PREAMBLE);
        rv.addView(createFlowButton, params);

        // add restore preamble
        restorePreamble = new AppCompatTextView(this);
        restorePreamble.setId(VIEW_ID_RESTORE_PREAMBLE);
        restorePreamble.setText(MESSAGE_RESTORE_PREAMBLE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, buttonHeight, 20, 0);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_CREATEFLOW_BUTTON);
        rv.addView(restorePreamble, params);

        // add restore flow button
        restoreFlowButton = new TorlenoBlueButton(this);
        restoreFlowButton.setText(RESTORE_BUTTON_LABEL);
        restoreFlowButton.setId(VIEW_ID_RESTOREFLOW_BUTTON);
        restoreFlowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRestoreAccount();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        params.setMargins(0, 0, 0, 20);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_RESTORE_PREAMBLE);
        rv.addView(restoreFlowButton, params);

        // scrollview is container
        ScrollView scroller = new ScrollView(this);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scroller.setBackgroundColor(Color.argb(255, 255, 255, 255));
        scroller.addView(rv, scrollParams);
        // Labels the scroll container so it can be found by its content description.
        scroller.setContentDescription("registerOrRestore");
        scrollView = scroller;
        return scroller;
    }

    /**
     * Narrower than activityNeeded: true only when credentials exist but calcIsActive is false.
     * Example: with no stored subscription this returns false, while activityNeeded returns true.
     */
    boolean subscriptionExpired() {
        SubscriptionDetails subscription = newDao(this).fetchSubscription();

        return subscription != null &&
                subscription.getUsername() != null && !subscription.getUsername().equals("") &&
                subscription.getPassword() != null && !subscription.getPassword().equals("") &&
                subscription.calcIsActive() == false;
    }

    /**
     * Continue calls the subclass's startConfirmedPurchase. No Thanks cancels the dialog, and
     * cancelling, by that button or by back press, runs onCancel, which finishes the activity.
     * Outside touches are ignored.
     */
    public void showPurchaseDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(MESSAGE_PURCHASE)
        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startConfirmedPurchase();
            }
        })
        .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logi("purchase dialog cancelled");
                finish();
            }
        })
        .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The message view exists only after show(). Any exception here is swallowed, so a failed
        // lookup just leaves the default font.
        try {
            TextView view = dialog.findViewById(android.R.id.message);
            view.setTypeface(typeface);
        } catch (Exception ex) { }

    }

    /**
     * Public entry point that shows the generic purchase failure text.
     */
    public void showPurchaseErrorDialog() {
        showPurchaseErrorDialog(MESSAGE_PURCHASE_ERROR);
    }

    void showPurchaseErrorDialog(String message) {
        // The wait dialog is dismissed first so the error is not hidden behind it. OK cancels the
        // dialog, which finishes the activity through onCancel.
        dismissWaitDialog();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        logi("purchase error dialog cancelled");
                        finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            TextView view = dialog.findViewById(android.R.id.message);
            view.setTypeface(typeface);
        } catch (Exception ex) { }
    }

    /**
     * Passes the config and the purchase-after-registration flag; the outcome comes back through
     * onActivityResult.
     */
    void showCreateAccount() {
        logi(String.format("starting activity %d", REGISTER_REQUEST));
        Intent intent = new Intent(this, SubscriptionRegisterActivity.class);
        intent.putExtra(EXTRA_SUBSCRIPTION_CONFIG, subscriptionConfig);
        intent.putExtra(EXTRA_REGISTER_ONLY, getPurchaseRequiredAfterRegistration());
        startActivityForResult(intent, REGISTER_REQUEST);
    }

    void showRestoreAccount() {
        logi(String.format("starting activity %d", RESTORE_REQUEST));
        Intent intent = new Intent(this, SubscriptionRestoreActivity.class);
        intent.putExtra(EXTRA_SUBSCRIPTION_CONFIG, subscriptionConfig);
        startActivityForResult(intent, RESTORE_REQUEST);
    }

    /**
     * Every result from either child, including RESULT_CANCELED, is forwarded unchanged and this
     * activity finishes. The child's data Intent is not passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logi(String.format("completed activity %d", requestCode));
        setResult(resultCode);
        finish();
    }

    static void logi(String message) {
        Log.i(LOGTAG, message);
    }

    /**
     * Serializable so it can travel as an Intent extra to the child activities. Fields are
     * package-private and filled in SubscriptionActivity.onCreate; the getters only read them.
     */
    static class SubscriptionConfig implements Serializable {
        String appName;
        Class daoFactory;
        String appPk;
        String purchaseItemId;
        String supportUrl;
        /**
         * These are resource IDs taken from the subclass; 0 for screenSplashId means no
         * full-screen logo.
         */
        int screenSplashId;
        int rightSplashId;
        int leftSplashId;

        public String getAppName() { return appName; }
        public Class getDaoFactory() { return daoFactory; }
        public String getAppPublicKey() { return appPk; }
        public String getPurchaseItemId() { return purchaseItemId; }
        public String getSupportUrl() { return supportUrl; }
        public int getScreenSplashResource() { return screenSplashId; }
        public int getRightSplashResource() { return rightSplashId; }
        public int getLeftSplashResource() { return leftSplashId; }
    }
}
