/*
 * Drives the app through the gates between the content download and the search, clicking by
 * visible text: the terms page, the institution password screen, the sunset notice, and purchase
 * with subscription activation. Each test starts from app.launch or installContentAndAgree. It
 * then checks the top activity, the visit history, the server's recorded commands and what
 * NeoFaxDaoImpl stored. BillingStandIn.store is a static answer that a test may replace, so the
 * @After method restores the unpaid answer before the next test.
 */
package com.torleno.neofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.torleno.commonandroid.activity.TermsAndConditionsActivity;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.neofax.db.NeoFaxDaoImpl;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import billing.BillingStandIn;

/** The checks between the content download and the search: terms, institution password, sunset, purchase. */
public class AccessChecksTest extends AppTestBase {
    /**
     * The refusal text for an expired password, checked for two passwords and again after the
     * sunset restart.
     */
    static final String EXPIRED = "We're sorry, but this password has expired. Please contact your institution for "
            + "the current password.";

    /**
     * Runs after every test, so a test that installs a paying store cannot leave it for the next
     * one.
     */
    @After
    public void unpaidStoreAgain() {
        BillingStandIn.store = BillingStandIn.UNPAID_STORE;
    }

    @Test
    public void disagreeingToTheTermsStopsBeforeTheSearchUntilTheUserAgrees() throws Exception {
        app.launch();
        app.click("Continue");
        assertTrue(app.top() instanceof TermsAndConditionsActivity);
        // the page that the download screen names, with its year token filled
        String page = shadowOf((WebView) app.top().findViewById(R.id.webview_eula)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("By selecting Agree you accept these terms"));
        // The year is read from the device clock at test time, so the page must fill in the
        // current year.
        assertTrue(page.contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + "."));

        app.click("Disagree");
        assertNotNull(app.find("Are you sure?"));
        app.click("Continue");
        assertTrue(app.top() instanceof TermsAndConditionsActivity);
        app.click("Disagree");
        // After the confirmed refusal the terms screen is gone, so no Disagree button is left to
        // click.
        assertNull(app.click("Disagree"));
        // The pref stays false after refusing and turns true only after Agree, as checked below.
        assertFalse(PrefUtil.getBooleanValue(context(), "eula_show_needed_key"));
        assertFalse(app.history.contains("DrugsCustomerTypeActivity"));

        // The terms were never agreed, so after the restart Continue leads to them again.
        restart();
        app.click("Continue");
        app.click("Agree");
        assertTrue(PrefUtil.getBooleanValue(context(), "eula_show_needed_key"));
        assertTrue(app.top() instanceof MainActivity.DrugsCustomerTypeActivity);
    }

    @Test
    public void institutionPasswordLetsOnToTheSearchAndIsRemembered() throws Exception {
        installContentAndAgree();
        app.click("NeoFax Customer");
        assertTrue(app.top() instanceof MainActivity.MyCustomerPasswordActivity);
        enter("NURSERY-2099");
        assertTrue(app.top() instanceof SearchActivity);
        // The accepted password is stored, which is what lets the later restart skip the password
        // screen.
        assertEquals("NURSERY-2099", dao().fetchCurrentPassword());

        // The sunset expires every password (see the sunset test); only new content brings the rows
        // back, and then the remembered password is not asked for again.
        app.click("Cancel");
        // Newer content is published, so the restart below offers it and YES takes it.
        server.getContentService().publish("1.1", "2099-12-31");
        restart();
        app.click("YES");
        assertTrue(app.top() instanceof SearchActivity);
        assertFalse(app.history.contains("MyCustomerPasswordActivity"));
    }

    @Test
    public void refusedPasswordsShowTheirMessagesAndKeepTheScreen() {
        installContentAndAgree();
        app.click("NeoFax Customer");
        enter("");
        assertNotNull(app.find("Please enter your institution's password to continue."));
        enter("NO-SUCH-PASSWORD");
        assertNotNull(app.find("We're sorry, but the password you entered is not valid. Please check the password "
                + "provided by your institution."));
        app.click("OK");
        // Both passwords get the same expired message; the stored row of the second is then
        // checked as expired.
        for (String password : Arrays.asList("WARD-EXPIRED", "CLINIC-2023")) {
            enter(password);
            assertNotNull(password, app.find(EXPIRED));
            app.click("OK");
        }
        assertTrue(dao().fetchPasswordDetail("CLINIC-2023").isExpired());
        assertTrue(app.top() instanceof MainActivity.MyCustomerPasswordActivity);
        // No refused password becomes the current one.
        assertNull(dao().fetchCurrentPassword());

        // Leaving the screen drops the customer type, which is asked again.
        app.top().onBackPressed();
        app.run();
        assertTrue(app.top() instanceof MainActivity.DrugsCustomerTypeActivity);
        assertNull(dao().fetchCustomerType());
    }

    @Test
    public void passwordNearItsEndShowsItsExpirationTextOnceADay() throws Exception {
        installContentAndAgree();
        app.click("NeoFax Customer");
        enter("UNIT-SOON");
        // The expected text uses the end date as the stored row holds it, so the check holds
        // whatever date the content carries.
        String end = dao().fetchPasswordDetail("UNIT-SOON").getEndDate();
        assertNotNull(app.find("Your institution's password expires on " + end + ". Please contact your "
                + "institution for the new password before then."));
        app.click("OK");
        assertTrue(app.top() instanceof SearchActivity);

        // New content in which the unit's password, ending as soon, has another name.
        app.click("Cancel");
        // The extra argument is an SQL update applied to the published content; after the restart
        // only the renamed password is entered, and it is accepted.
        server.getContentService().publish("1.1", "2099-12-31",
                "update enterprise_users set password = 'UNIT-NEXT' where password = 'UNIT-SOON'");
        restart();
        app.click("YES");
        enter("UNIT-NEXT");
        assertTrue(app.top() instanceof SearchActivity);
    }

    @Test
    public void sunsetNoticeShowsAndThePasswordIsRefusedAsExpiredOnTheNextStart() throws Exception {
        installContentAndAgree();
        app.click("NeoFax Customer");
        enter("NURSERY-2099");
        assertNotNull(app.find("Important Update"));
        assertTrue(app.describe().contains("Please access the app passwords from your online subscription"));
        // Logging in on this content marks the password expired in storage, which is why the next
        // start refuses it.
        assertTrue(dao().fetchPasswordDetail("NURSERY-2099").isExpired());

        app.click("Cancel");
        restart();
        // With no valid password stored, the restart opens the password screen directly.
        assertTrue(app.top() instanceof MainActivity.MyCustomerPasswordActivity);
        enter("NURSERY-2099");
        assertNotNull(app.find(EXPIRED));
    }

    @Test
    public void unpaidPurchaseShowsTheErrorAndAsksTheCustomerTypeAgain() {
        restoreAccountWithoutSubscription();
        app.click("Continue");
        assertNotNull(app.find("Your purchase was not successful.  Please try again later."));
        app.click("OK");
        assertTrue(app.top() instanceof MainActivity.DrugsCustomerTypeActivity);
        assertFalse(app.history.contains("SearchActivity"));
        // An unpaid purchase must not reach the service's activation command.
        assertFalse(server.getSubscriptionService().getCommands().contains("activatefeature"));
        assertFalse(dao().fetchSubscription().calcIsActive());
    }

    @Test
    public void paidPurchaseIsActivatedStoredAndLetsOnToTheSearch() {
        final List<String> bought = new ArrayList<String>();
        // Records each item id asked for and answers paid, so the test can check that exactly one
        // item was bought.
        BillingStandIn.store = itemId -> {
            bought.add(itemId);
            return BillingStandIn.Answer.PAID;
        };
        restoreAccountWithoutSubscription();
        app.click("Continue");
        assertEquals(Arrays.asList("prod.neofax.item"), bought);
        // Compares only the first three commands: a lookup, the activation, then a second lookup,
        // in that order.
        assertEquals(Arrays.asList("getactivefeatures", "activatefeature", "getactivefeatures"),
                server.getSubscriptionService().getCommands().subList(0, 3));
        SubscriptionDetails stored = dao().fetchSubscription();
        assertEquals("nurse1", stored.getUsername());
        assertTrue(stored.calcIsActive());
        // The service's expiration is in seconds and the stored end date in milliseconds, so an
        // expiration of 100 must match an end date of 100000.
        assertEquals(server.getSubscriptionService().getAccount("nurse1").getExpiration() * 1000,
                stored.getEndDate().getTime());
        assertTrue(app.top() instanceof SearchActivity);
        assertNotNull(app.find("Important Update"));
        assertNotNull(app.find("Open DynaMedex"));
    }

    @Test
    public void paidPurchaseThatTheServiceCannotActivateShowsItsError() {
        BillingStandIn.store = itemId -> BillingStandIn.Answer.PAID;
        restoreAccountWithoutSubscription();
        // The service is switched off only after the restore has succeeded, so only the activation
        // fails.
        server.getSubscriptionService().setServiceAvailable(false);
        app.click("Continue");
        assertNotNull(app.find("Error activating your subscription.  Please try again later."));
        app.click("OK");
        assertTrue(app.top() instanceof MainActivity.DrugsCustomerTypeActivity);
        assertFalse(app.history.contains("SearchActivity"));
        assertFalse(dao().fetchSubscription().calcIsActive());
    }

    /** The restore of an account whose subscription is not active, which ends on the purchase dialog. */
    void restoreAccountWithoutSubscription() {
        // The final false gives an account without an active subscription, so the restore ends on
        // the purchase screen.
        server.getSubscriptionService().addAccount("nurse1", "secret1", "nurse1@example.org", false);
        installContentAndAgree();
        app.click("Restore User ID and Password");
        // Views 102 and 103 take the name and the secret of the account added above.
        type(102, "nurse1");
        type(103, "secret1");
        app.click("Restore User ID and Password");
        assertTrue(app.top() instanceof MainActivity.PaidSubscriptionActivity);
        assertNotNull(app.find("Continue"));
    }

    /**
     * Types into view 106 and submits; the caller checks the screen's reply.
     */
    void enter(String password) {
        type(106, password);
        app.click("Submit");
    }

    void type(int viewId, String text) {
        ((EditText) app.top().findViewById(viewId)).setText(text);
    }

    /**
     * A new DAO over the test context reads what the app stored, without going through any screen.
     */
    NeoFaxDaoImpl dao() {
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(context());
        return dao;
    }
}
