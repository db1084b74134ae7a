package com.torleno.neofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torleno.commonandroid.activity.SubscriptionActivity;
import com.torleno.commonandroid.activity.SubscriptionForgotActivity;
import com.torleno.commonandroid.activity.SubscriptionRegisterActivity;
import com.torleno.commonandroid.activity.SubscriptionResetActivity;
import com.torleno.commonandroid.activity.SubscriptionRestoreActivity;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.neofax.db.NeoFaxDaoImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import standin.SubscriptionService;

/** Customer type, restore, forgot password, account update, register and the daily checks. */
public class SubscriptionTest extends AppTestBase {
    static final String RESTORE = "Restore User ID and Password";
    /**
     * Seconds since the epoch, computed once when the class loads, so every test shares it: now
     * plus 100 * 86400 = 8,640,000 seconds. Stored dates are compared against new Date(IN_100_DAYS
     * * 1000), which turns it back into milliseconds.
     */
    static final long IN_100_DAYS = System.currentTimeMillis() / 1000 + 100 * 86400;

    SubscriptionService service;

    @Before
    public void addAccount() {
        service = server.getSubscriptionService();
        // The last argument is false here; accounts added with true (nurse2) are sent to the
        // account update screen after restoring.
        service.addAccount("nurse1", "pw1", "nurse1@example.org", false);
        service.setExpiration("nurse1", IN_100_DAYS);
    }

    @Test
    public void customerTypeButtonsStoreTheTypeAndRoute() {
        installContentAndAgree();
        app.click("NeoFax Customer");
        // The chosen customer type is stored through the DAO; "subscription", stored by the
        // restore button below, is what getInfoActivityClass checks to pick the paid info screen.
        assertEquals("password", dao().fetchCustomerType());
        assertTrue(app.top() instanceof MainActivity.MyCustomerPasswordActivity);

        app.top().onBackPressed();
        app.run();
        app.click(RESTORE);
        assertEquals("subscription", dao().fetchCustomerType());
        assertTrue(app.history.contains("PaidSubscriptionActivity"));
        assertTrue(app.top() instanceof SubscriptionRestoreActivity);
    }

    @Test
    public void restoreChecksFieldsAndCredentialsThenOpensSearch() {
        toRestore();
        app.click(RESTORE);
        assertShown("Please enter your unique User ID to continue.");
        View status = app.find("Please enter your unique User ID to continue.");
        assertTrue(app.top().findViewById(201).getTop() >= status.getBottom()); // the sunset text below it
        type("Enter user id", "nurse1");
        app.click(RESTORE);
        assertShown("Please provide your password to continue.");
        // A wrong password shows a dialog, and OK must dismiss it before the next restore can type
        // into the fields.
        restore("nurse1", "wrong");
        assertShown("We're sorry, but the User ID or password you entered was incorrect. Please enter the password you created or click on Forgot Password.");
        app.click("OK");

        restore("nurse1", "pw1");
        assertTrue(app.top() instanceof SearchActivity);
        assertEquals("nurse1", stored().getUsername());
        assertEquals("pw1", stored().getPassword());
        // The service's end date in seconds comes back from the DAO as a Date in milliseconds.
        assertEquals(new Date(IN_100_DAYS * 1000), stored().getEndDate());
    }

    @Test
    public void restoreWhenServiceIsDownShowsServerDownMessage() throws Exception {
        toRestore();
        server.stop();
        server.start(); // on another port: the app's address no longer answers
        restore("nurse1", "pw1");
        assertShown("We're sorry, but our service to restore your User ID is temporarily unavailable. We are actively working on getting the service back online. We appreciate your patience. Please try again later. If you need further assistance please contact our Customer Support Team.");
        // A failed restore leaves the stored subscription without a username.
        assertEquals(null, stored().getUsername());
    }

    @Test
    public void forgotPasswordAsksForAFieldThenResetsOrSaysNotFound() {
        toRestore();
        app.click("Forgot Password?  Click here");
        assertTrue(app.top() instanceof SubscriptionForgotActivity);
        app.click("Continue");
        assertShown("You must provide either a username or email address.  If you cannot remember your username and did not provide an email address when creating the account then you will need to contact customer support.");
        type("Enter email address", "nobody@example.org");
        app.click("Continue");
        assertShown("We're sorry, but the User ID and/or email you provided cannot be found. Please click Visit Support.");
        app.click("OK");
        assertTrue(app.top() instanceof SubscriptionRestoreActivity);

        app.click("Forgot Password?  Click here");
        // The email is typed in a different case from the one registered, yet the reset is still
        // requested for nurse1.
        type("Enter email address", "NURSE1@example.org");
        app.click("Continue");
        assertShown("Thank you. Your user ID and password have been sent to the email address you provided.");
        app.click("OK");
        assertTrue(app.top() instanceof SubscriptionRestoreActivity);
        // The service keeps a list of usernames it reset; toString of a one-element list is
        // "[nurse1]".
        assertEquals("[nurse1]", service.getResetRequests().toString());
    }

    @Test
    public void forgotScreenRecreatedDuringTheRequestLeavesNoDialog() {
        toRestore();
        app.click("Forgot Password?  Click here");
        type("Enter email address", "nurse1@example.org");
        recreateDuringTheRequest("Continue");
        assertEquals("[nurse1]", service.getResetRequests().toString());
    }

    @Test
    public void restoreScreenRecreatedDuringTheRequestLeavesNoDialog() {
        toRestore();
        type("Enter user id", "nurse1");
        type("Enter password", "wrong");
        recreateDuringTheRequest(RESTORE);
    }

    @Test
    public void accountUpdateScreenRecreatedDuringTheRequestLeavesNoDialog() {
        service.addAccount("nurse2", "old", "nurse2@example.org", true);
        toRestore();
        restore("nurse2", "old");
        app.click("OK");
        type("Enter new password", "new2");
        type("Enter new password again", "new2");
        // With the service unavailable, the answer that reaches the destroyed update screen is a
        // failure rather than a success.
        service.setServiceAvailable(false);
        recreateDuringTheRequest("Update Account");
    }

    @Test
    public void registerScreenRecreatedDuringTheRequestLeavesNoDialog() throws Exception {
        toRestore();
        createUserId();
        type("Enter user id", "nurse3");
        type("Enter password", "pw3");
        type("Enter password again", "pw3");
        type("Enter email address", "nurse3@example.org");
        recreateDuringTheRequest("Create User ID and Password");
        // The registration is still stored even though the screen that sent it was destroyed
        // before the answer came.
        assertEquals("nurse3", stored().getUsername());
    }

    @Test
    public void accountToUpdateGetsANewPasswordAndRestoresWithIt() {
        service.addAccount("nurse2", "old", "nurse2@example.org", true);
        service.setExpiration("nurse2", IN_100_DAYS);
        toRestore();
        restore("nurse2", "old");
        app.click("OK");
        assertTrue(app.top() instanceof SubscriptionResetActivity);
        assertShown("nurse2@example.org");
        type("Enter new password", "new2");
        type("Enter new password again", "new2");
        app.click("Update Account");

        assertTrue(app.top() instanceof SearchActivity);
        assertEquals("new2", service.getAccount("nurse2").getPassword());
        assertEquals("nurse2", stored().getUsername());
        // the stored credentials must still sign in (daily refresh, purchase activation)
        assertEquals("new2", stored().getPassword());
    }

    @Test
    public void createUserIdRegistersTheAccount() throws Exception {
        toRestore();
        createUserId();
        assertTrue(app.top() instanceof SubscriptionRegisterActivity);
        type("Enter user id", "nurse1");
        type("Enter password", "pw3");
        type("Enter password again", "pw3");
        type("Enter email address", "nurse3@example.org");
        app.click("Create User ID and Password");
        // nurse1 already exists from addAccount, so this first attempt hits the taken-ID message;
        // the retry below only changes the user id and keeps the other fields as typed.
        assertShown("We're sorry, but this User ID is already taken. Please choose another User ID, or restore your User ID and password if it is yours.");
        app.click("OK");

        type("Enter user id", "nurse3");
        app.click("Create User ID and Password");
        app.click("OK");
        assertEquals("pw3", service.getAccount("nurse3").getPassword());
        assertEquals("nurse3@example.org", service.getAccount("nurse3").getEmail());
        assertEquals("nurse3", stored().getUsername());
    }

    @Test
    public void infoShowsTheStoredSubscription() {
        toRestore();
        restore("nurse1", "pw1");
        // Goes through onOptionsItemSelected and showInfo; the restore stored the "subscription"
        // type, so getInfoActivityClass returns the paid info screen.
        shadowOf(app.top()).clickMenuItem(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        app.run();
        assertTrue(app.top() instanceof MainActivity.PaidInfoActivity);
        app.click("Subscription Information");
        assertTrue(app.top() instanceof MainActivity.PaidSubscriptionInfoActivity);
        assertShown("nurse1");
        // Formatted the same way as formatDate in NeoFaxSubscriptionInfoActivity, a MEDIUM date in
        // the default locale, so the text matches exactly.
        assertShown(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(IN_100_DAYS * 1000)));
        assertShown("Active");
    }

    @Test
    public void searchRefreshesTheEndDateOnceADay() throws Exception {
        toRestore();
        restore("nurse1", "pw1");
        // 100 days plus 265 more puts the new expiration 365 days out; only the service knows it
        // until a refresh runs.
        long inAYear = IN_100_DAYS + 265 * 86400;
        service.setExpiration("nurse1", inAYear);
        relaunch();
        // The restore already counted as today's refresh, so this relaunch keeps the old end date.
        assertEquals(new Date(IN_100_DAYS * 1000), stored().getEndDate());

        // Backdating the last refresh by 25 hours (90,000,000 ms) makes it more than a day old, so
        // the next relaunch fetches the new end date.
        prefs().edit().putLong("lastTimeActionDone", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        relaunch();
        assertEquals(new Date(inAYear * 1000), stored().getEndDate());
    }

    @Test
    public void withoutServiceTheFallbackEndDateSendsBackToRestore() throws Exception {
        toRestore();
        restore("nurse1", "pw1");
        service.setServiceAvailable(false);
        // Removing the last refresh time forces a refresh; with the service down, the app stores a
        // fallback end date of 31 December 2022 instead of the service's.
        prefs().edit().remove("lastTimeActionDone").commit();
        relaunch();
        Calendar end = Calendar.getInstance();
        end.setTime(stored().getEndDate());
        assertEquals(2022, end.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, end.get(Calendar.MONTH));
        assertEquals(31, end.get(Calendar.DAY_OF_MONTH));

        relaunch();
        // With that fallback end date stored, the next launch ends on the restore screen rather
        // than on search.
        assertTrue(app.top() instanceof SubscriptionRestoreActivity);
    }

    @Test
    public void appActivityIsLoggedOnceADayAndTheDayKeptOnlyOnSuccess() throws Exception {
        toRestore();
        restore("nurse1", "pw1");
        // The logging preference holds a day of the year, which the app compares with today's to
        // decide whether to log again.
        int today = DateUtil.getDayOfYear();
        assertEquals(1, service.getActivityLog().size());
        assertEquals("nurse1", service.getActivityLog().get(0).getUserName());
        assertEquals("neofax", service.getActivityLog().get(0).getAppName());
        assertEquals(today, PrefUtil.getIntValue(context(), "last_log_activity_key"));
        relaunch();
        assertEquals(1, service.getActivityLog().size());

        // Storing a different day makes the next launch try to log; with the service down the
        // stored day stays today + 1, since it is only replaced on success.
        PrefUtil.setValue(context(), "last_log_activity_key", today + 1);
        service.setServiceAvailable(false);
        relaunch();
        assertEquals(today + 1, PrefUtil.getIntValue(context(), "last_log_activity_key"));
        service.setServiceAvailable(true);
        relaunch();
        assertEquals(2, service.getActivityLog().size());
        // Once the service is back, the second entry is logged and the stored day returns to
        // today.
        assertEquals(today, PrefUtil.getIntValue(context(), "last_log_activity_key"));
    }

    void toRestore() {
        installContentAndAgree();
        app.click(RESTORE);
    }

    /** The subscription screen, under the restore screen, starts the register screen. */
    void createUserId() throws Exception {
        // showCreateAccount is private, so it is called by reflection on the screen second from
        // the top of the stack, the subscription screen beneath the restore screen.
        Method showCreateAccount = SubscriptionActivity.class.getDeclaredMethod("showCreateAccount");
        showCreateAccount.setAccessible(true);
        showCreateAccount.invoke(app.stack.get(app.stack.size() - 2));
        app.run();
    }

    /**
     * Clicks the button and recreates the screen, as a rotation does, while the service holds the
     * request; the answer then reaches the destroyed screen, which must keep no dialog showing.
     */
    void recreateDuringTheRequest(String button) {
        Activity screen = app.top();
        // Both the click and the recreate happen while this thread holds the service's monitor, so
        // a request that needs that monitor cannot be answered between them.
        synchronized (service) {
            app.find(button).performClick();
            screen.recreate();
        }
        app.run();
        assertTrue(screen.isDestroyed());
        // Every dialog shown so far is checked: none may still be showing while its base context
        // is the destroyed screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen);
        }
    }

    void restore(String user, String password) {
        type("Enter user id", user);
        type("Enter password", password);
        app.click(RESTORE);
    }

    /** Starts the app again as a new process would, and waits for the daily refresh. */
    void relaunch() throws InterruptedException {
        restart();
        // The field is null when no refresh thread was started; otherwise join makes the checks
        // that follow read what the refresh stored.
        if (SearchActivity.fetchSubscritionThread != null) {
            SearchActivity.fetchSubscritionThread.join();
        }
    }

    android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the keys read and written here, such as
        // lastTimeActionDone, live in SearchActivity's preferences file.
        return context().getSharedPreferences(SearchActivity.PREFS, 0);
    }

    NeoFaxDaoImpl dao() {
        // A new DAO on the application context reads whatever the app stored last, independent of
        // any screen.
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(context());
        return dao;
    }

    SubscriptionDetails stored() {
        return dao().fetchSubscription();
    }

    void assertShown(String text) {
        assertNotNull("no '" + text + "' on\n" + app.describe(), app.find(text));
    }

    /** Types into the field with this hint on the top screen. */
    void type(String hint, String text) {
        EditText field = field(app.top().getWindow().getDecorView(), hint);
        assertNotNull("no field " + hint, field);
        field.setText(text);
    }

    static EditText field(View view, String hint) {
        // Depth-first search of the view tree; the first EditText in child order whose hint
        // matches wins, and null comes back when none matches.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
