package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerPassword;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen where a customer of an institution enters the institution's password. The password is
 * checked against the enterprise_users rows through a CustomerAccessDao; a valid one is stored as
 * the current password and the activity finishes with RESULT_OK. Subclasses supply the DAO class,
 * images and names through the abstract getters.
 */
public abstract class CustomerPasswordActivity extends Activity {

    static final String LOGTAG = CustomerPasswordActivity.class.getSimpleName();
    /** Format of the start_date and end_date columns of enterprise_users. */
    static final String DATE_FORMAT = "yyyy-MM-dd";
    /** The expiration text is shown once a day from this many days before the end date. */
    static final int EXPIRATION_WARNING_DAYS = 30;

    static final String SUBMIT_BUTTON_LABEL = "Submit";
    static final String PAID_APP_BUTTON_LABEL = "Get %s";
    static final String MESSAGE_PREAMBLE =
            "Please enter the password provided by your institution to access %s.";
    static final String MESSAGE_NO_PASSWORD = "Please enter your institution's password to continue.";
    static final String MESSAGE_UNKNOWN_PASSWORD =
            "We're sorry, but the password you entered is not valid. Please check the password " +
            "provided by your institution.";
    static final String MESSAGE_EXPIRED =
            "We're sorry, but this password has expired. Please contact your institution for " +
            "the current password.";
    static final String MESSAGE_EXPIRES_SOON =
            "Your institution's password expires on %s. Please contact your institution for the " +
            "new password before then.";

    static final int VIEW_ID_LEFT_HEADER = 104;
    static final int VIEW_ID_PREAMBLE = 105;
    static final int VIEW_ID_EDIT_PASSWORD = 106;
    static final int VIEW_ID_SUBMIT_BUTTON = 107;
    static final int VIEW_ID_STATUS_MESSAGE = 108;
    static final int VIEW_ID_PAID_APP_BUTTON = 109;

    RelativeLayout relativeLayout;
    ScrollView scrollView;
    TextView preamble;
    EditText editPassword;
    Button submitButton;
    Button paidAppButton;
    TextView statusMessage;
    Typeface typeface;

    /** A CustomerAccessDao class with an accessible no-argument constructor. */
    protected abstract Class getDaoClass();
    /** App name for the preamble; underscores are shown as spaces. */
    protected abstract String getAppNameForPassword();
    protected abstract int getHeaderLeftResourceId();
    protected abstract int getHeaderRightResourceId();
    /** Background image, or 0 or less for none. */
    protected abstract int getSplashResourceId();
    /** Name and store address of a paid app to offer; the offer is left out when either is null. */
    protected abstract String getPaidAppName();
    protected abstract String getPaidAppStoreUrl();

    /**
     * Each call makes a fresh DAO, so callers always read the stored values anew. Reflection
     * failures are rethrown unchecked.
     */
    CustomerAccessDao newDao(Context context) {
        try {
            CustomerAccessDao dao = (CustomerAccessDao) getDaoClass().newInstance();
            dao.setContext(context);
            return dao;
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }
    }

    /**
     * True unless a current password is stored and its enterprise_users row still allows access.
     * Uses only the given context, so it can be called on an instance that was never started.
     */
    public boolean activityNeeded(Context context) {
        CustomerAccessDao dao = newDao(context);
        String password = dao.fetchCurrentPassword();
        if (password == null) {
            return true;
        }
        return !isValid(dao.fetchPasswordDetail(password));
    }

    /**
     * Valid means the row exists, is not flagged expired and its end date has not passed.
     */
    static boolean isValid(CustomerPassword detail) {
        return detail != null && !detail.isExpired() && !endDatePassed(detail);
    }

    /**
     * The end date is the last day of access. An end date that is missing or cannot be read
     * counts as passed, so such a password never gives access.
     */
    static boolean endDatePassed(CustomerPassword detail) {
        Date end = parseDate(detail.getEndDate());
        return end == null || startOfToday().after(end);
    }

    /**
     * True when the end date falls within EXPIRATION_WARNING_DAYS from today.
     */
    static boolean endDateNear(CustomerPassword detail) {
        Date end = parseDate(detail.getEndDate());
        Calendar warnFrom = Calendar.getInstance();
        warnFrom.setTime(startOfToday());
        warnFrom.add(Calendar.DAY_OF_YEAR, EXPIRATION_WARNING_DAYS);
        return end != null && !end.after(warnFrom.getTime());
    }

    static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            Log.i(LOGTAG, "unreadable date " + value);
            return null;
        }
    }

    static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logi("onCreate");
        super.onCreate(savedInstanceState);
        typeface = ResourcesCompat.getFont(this, R.font.app_font);
        setContentView(createUi());
    }

    View createUi() {
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams params;
        relativeLayout = rl;
        rl.setBackgroundColor(Color.argb(255, 255, 255, 255));

        if (getSplashResourceId() > 0) {
            ImageView splash = new ImageView(this);
            splash.setImageResource(getSplashResourceId());
            splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addView(splash, params);
        }

        new LogoHeaderCreator().addHeader(this, rl, VIEW_ID_LEFT_HEADER,
                getHeaderLeftResourceId(), getHeaderRightResourceId());

        preamble = new AppCompatTextView(this);
        preamble.setId(VIEW_ID_PREAMBLE);
        preamble.setText(String.format(MESSAGE_PREAMBLE, getAppNameForPassword().replace('_', ' ')));
        preamble.setGravity(Gravity.CENTER);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 40, 20, 0);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
        rl.addView(preamble, params);

        editPassword = new EditText(this);
        editPassword.setId(VIEW_ID_EDIT_PASSWORD);
        editPassword.setHint("Enter institution password");
        // One line, with the typed characters masked.
        editPassword.setInputType(editPassword.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 20, 20, 0);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_PREAMBLE);
        rl.addView(editPassword, params);

        int buttonHeight = (int) new DeviceUtil().convertDeviceIndependentToPhysical(this, 33f);
        submitButton = new TorlenoBlueButton(this);
        submitButton.setText(SUBMIT_BUTTON_LABEL);
        submitButton.setId(VIEW_ID_SUBMIT_BUTTON);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        params.setMargins(0, 20, 0, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_EDIT_PASSWORD);
        rl.addView(submitButton, params);

        statusMessage = new AppCompatTextView(this);
        statusMessage.setText("");
        statusMessage.setId(VIEW_ID_STATUS_MESSAGE);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 10, 20, 20);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_SUBMIT_BUTTON);
        rl.addView(statusMessage, params);

        if (getPaidAppName() != null && getPaidAppStoreUrl() != null) {
            paidAppButton = new TorlenoBlueButton(this);
            paidAppButton.setText(String.format(PAID_APP_BUTTON_LABEL, getPaidAppName()));
            paidAppButton.setId(VIEW_ID_PAID_APP_BUTTON);
            paidAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPaidAppStoreUrl())));
                }
            });
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
            params.setMargins(0, 20, 0, 20);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, VIEW_ID_STATUS_MESSAGE);
            rl.addView(paidAppButton, params);
        }

        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        scrollView.addView(rl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setContentDescription("customerPassword");
        return scrollView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * Checks the typed password against enterprise_users. An unknown or expired password is
     * reported and the screen stays open; a row whose end date has passed is flagged expired
     * first. A valid password is stored as the current one.
     */
    void submitPassword() {
        String password = editPassword.getText().toString();
        if (password.equals("")) {
            statusMessage.setText(MESSAGE_NO_PASSWORD);
            return;
        }
        statusMessage.setText("");

        CustomerAccessDao dao = newDao(this);
        CustomerPassword detail = dao.fetchPasswordDetail(password);
        if (detail == null) {
            logi("unknown password");
            showMessage(MESSAGE_UNKNOWN_PASSWORD, false);
            return;
        }
        if (detail.isExpired()) {
            logi("password flagged expired");
            showMessage(MESSAGE_EXPIRED, false);
            return;
        }
        if (endDatePassed(detail)) {
            logi("password end date passed: " + detail.getEndDate());
            dao.persistPasswordExpiration(password);
            showMessage(MESSAGE_EXPIRED, false);
            return;
        }

        dao.persistCurrentPassword(password);
        if (endDateNear(detail) && !dao.wasExpirationTextShownToday(this)) {
            dao.markExpirationTextShownToday(this);
            showMessage(String.format(MESSAGE_EXPIRES_SOON, detail.getEndDate()), true);
        } else {
            passwordAccepted();
        }
    }

    void passwordAccepted() {
        logi("password accepted");
        setResult(RESULT_OK);
        finish();
    }

    /**
     * OK closes the dialog; when the password was accepted it then finishes with RESULT_OK.
     */
    void showMessage(String message, final boolean accepted) {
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
                        if (accepted) {
                            passwordAccepted();
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTypeface(typeface);
        } catch (Exception e) {
            // the default font stays
        }
    }

    static void logi(String message) {
        Log.i(LOGTAG, message);
    }
}
