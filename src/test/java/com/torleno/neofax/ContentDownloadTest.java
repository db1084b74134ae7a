/*
 * Drives the app through content download, update and expiry on a Robolectric device, with the app
 * pointed at a local content server, and checks what the screens and dialogs show. Tests publish
 * bundles or queue failures on the server's content service and move through launches and restarts
 * from AppTestBase. Each check of the installed content reads the stored version or drug names
 * through a new NeoFaxDaoImpl. The helpers find the last shown ProgressDialog, the first EditText
 * in a window, and the text of all TextViews under a view, so checks can read dialogs and screens
 * without view ids.
 */
package com.torleno.neofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.activity.PrivacyPolicyActivity;
import com.torleno.commonandroid.activity.TermsAndConditionsActivity;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.neofax.db.NeoFaxDaoImpl;
import com.torleno.neofax.util.NeoFaxContentUpdateManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import standin.StandInServer;
import start.StartApp;

public class ContentDownloadTest extends AppTestBase {
    /**
     * SQL that the newer bundle applies to its content: it renames the first drug, so the name on
     * screen tells which bundle is installed.
     */
    static final String RENAME = "update drug_idx set name = 'Amidorex Forte' where name = 'Amidorex'";

    @Test
    public void firstLaunchDownloadsAndInstallsTheContentThenContinueShowsTheTerms() {
        app.launch();

        assertTrue(app.top() instanceof ContentDownloadActivity);
        // The dialog stays in the shown list after it closes, so it can still be read once the
        // download has finished.
        ProgressDialog progress = lastProgressDialog();
        assertFalse(progress.isShowing());
        // The bar counts kilobytes: its maximum is the bundle size divided by 1024 with integer
        // division, so 5,000,000 bytes give 4882.
        assertEquals(server.getContentService().getNewestBundle().getSizeInBytes() / 1024, progress.getMax());
        assertTrue(texts(progress.getWindow().getDecorView())
                .contains("Downloading the drug and formula content. This may take a few minutes."));
        // The databases folder must hold only the one database file after the install.
        assertEquals(Arrays.asList("iMDX.sqlite"), Arrays.asList(new File(APP_DATA, "databases").list()));
        assertEquals("1.0", dao().fetchVersion());
        assertEquals("Amidorex", dao().fetchDrugSummary().get(0).getName());

        assertTrue(app.click("Continue") instanceof TermsAndConditionsActivity);
    }

    @Test
    public void aNewerBundleIsOfferedAndAfterYesTheAppShowsIt() throws Exception {
        installContentAndAgree();
        assertEquals("1.0", dao().fetchVersion());
        server.getContentService().publish("2.0", "2099-12-31", RENAME);
        // Stored after the first start, so the restart finds a customer type and a password that
        // has not been used.
        passwordCustomer();

        // The restart keeps the installed files, so the launch check compares the installed 1.0
        // with the published 2.0 and offers the newer bundle.
        restart();
        assertNotNull(app.find("New content is available; would you want to download it now?"));
        assertTrue(app.click("YES") instanceof SearchActivity);

        assertNotNull(app.find("Amidorex Forte"));
        // The old name must be gone; it is not enough that the new name is present.
        assertNull(app.find("Amidorex"));
        assertEquals("2.0", dao().fetchVersion());
    }

    @Test
    public void aDownloadStillRunningWhenTheScreenIsRecreatedEndsInTheNewScreen() throws Exception {
        // Downloads wait at this gate in front of the content service until released.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the app reaches the gate through the local
        // server URL preference set below.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/mcds/service/", exchange -> {
            try {
                // Only the content request waits; the other service calls pass at once, so the
                // download starts and its dialog shows.
                if (exchange.getRequestURI().getPath().endsWith("mcdsContent")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
            server.getContentService().handle(exchange);
        });
        // A pooled executor lets other requests be served while one handler is blocked on the
        // latch.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();
        try {
            PrefUtil.setValue(context(), "local_server_url_key",
                    "http://127.0.0.1:" + gate.getAddress().getPort() + "/mcds");
            app.launch();
            ProgressDialog first = lastProgressDialog();
            // The download thread is still blocked here, so its progress must move to a new dialog
            // that belongs to the recreated screen.
            app.top().recreate(); // as a rotation does
            app.run();
            ProgressDialog second = lastProgressDialog();
            assertNotSame(first, second);
            assertTrue(second.isShowing());

            // Releasing the latch lets the download finish, and the following run lets the app
            // handle the result.
            release.countDown();
            app.run();
            assertFalse(second.isShowing());
            assertEquals("1.0", dao().fetchVersion());
        } finally {
            // Counting down again in finally means a failed assertion leaves no handler blocked
            // when the gate stops; a second countDown at zero does nothing.
            release.countDown();
            gate.stop(0);
        }
    }

    @Test
    public void anUpdateThatCannotBeStoredKeepsTheContentAndIsOfferedAgain() throws Exception {
        installContentAndAgree();
        server.getContentService().publish("2.0", "2099-12-31", RENAME);
        passwordCustomer();
        // A folder where the encrypted copy is to be written makes the export fail.
        File temp = new File(APP_DATA, "databases/temp_Encrypted_IMDX.sqlite");
        new File(temp, "x").mkdirs();
        restart();
        app.click("YES");
        assertNotNull(app.find("Unable to download new content. Will continue with existing content."));
        assertTrue(app.click("OK") instanceof SearchActivity);
        // The failed update leaves version 1.0 in place.
        assertEquals("1.0", dao().fetchVersion());

        // With the folder gone the export can succeed, and Info still offers the update that the
        // failed attempt left pending.
        delete(temp);
        // The Info item is handled by the top activity, and run lets the Info screen start.
        shadowOf(app.top()).clickMenuItem(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        app.run();
        app.click("New content update is available");
        assertEquals("2.0", dao().fetchVersion());
    }

    @Test
    public void anUpdateDeclinedAtLaunchIsReachedFromInfo() throws Exception {
        installContentAndAgree();
        server.getContentService().publish("2.0", "2099-12-31", RENAME);
        passwordCustomer();
        restart();
        app.click("NO");
        // Declining the update at launch shows a reminder with the last day to update before the
        // drug list appears.
        assertTrue(app.describe().contains("The content you have will expire soon. Please update by "));
        app.click("OK");
        assertNotNull(app.find("Amidorex"));

        shadowOf(app.top()).clickMenuItem(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        app.run();
        app.click("New content update is available");

        assertTrue(app.top() instanceof SearchActivity);
        assertNotNull(app.find("Amidorex Forte"));
        assertEquals("2.0", dao().fetchVersion());
        // After the update through Info, the pending-update flag is cleared, so Info no longer
        // offers the update.
        assertFalse(PrefUtil.getBooleanValue(context(), "new_update_available"));
    }

    @Test
    public void expiredContentShutsTheAppOfflineAndForcesTheDownloadOnline() throws Exception {
        // Published before the first install, so the installed content carries an expiration date
        // long past.
        server.getContentService().publish("0.9", "2020-01-01");
        passwordCustomer();
        installContentAndAgree();

        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees no connection at the next restart.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restart();
        assertNotNull(app.find("Content has expired"));
        assertNotNull(app.find("Unable to download content, no internet connection available."));
        // OK returns no activity: the app ends instead of going on.
        assertNull(app.click("OK"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        server.getContentService().publish("2.0", "2099-12-31");
        // Back online and with a newer bundle published, the restart downloads without asking and
        // ends on the drug list.
        assertTrue(restart() instanceof SearchActivity);
        // The last progress dialog must carry both the expired title and the message of the forced
        // download.
        String shown = texts(lastProgressDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Content has expired"));
        assertTrue(shown, shown.contains("Your content has expired. Downloading the latest content."));
        assertEquals("2.0", dao().fetchVersion());
    }

    @Test
    public void inTheGracePeriodTheOfferTellsTheLastDayAndTheAppGoesOn() throws Exception {
        // An expiration ten days ago puts the content past its date, but still within the grace
        // period that the checks below expect.
        LocalDate padlock = LocalDate.now().minusDays(10);
        server.getContentService().publish("0.9", padlock.toString());
        passwordCustomer();
        installContentAndAgree();
        server.getContentService().publish("2.0", "2099-12-31");

        restart();
        app.click("NO");
        // The last day is the expiration at local midnight plus GRACE_PERIOD_TIME in milliseconds,
        // formatted in US English with the full month name, the day and the year.
        long expiration = padlock.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String lastDay = new SimpleDateFormat("MMMM d, yyyy", Locale.US)
                .format(expiration + ContentMetadataUtil.GRACE_PERIOD_TIME);
        assertNotNull(app.find("Content has expired"));
        assertNotNull(app.find("The content you have is expired. Please update by " + lastDay + "."));
        // The app goes on to the access checks; the password was used up at the first start.
        assertTrue(app.click("OK") instanceof MainActivity.MyCustomerPasswordActivity);

        // The offer comes once a day; later starts that day go on with the content.
        assertTrue(restart() instanceof MainActivity.MyCustomerPasswordActivity);
        // The version is still 0.9, because the second start that day makes no offer and no
        // download.
        assertEquals("0.9", dao().fetchVersion());
    }

    @Test
    public void serviceErrorsEndInTheRetryDialog() throws Exception {
        // The next two service calls answer with HTTP 500 and a DOWN status, so the first download
        // fails.
        server.getContentService().failNext(2, 500, "DOWN", "Service unavailable");
        app.launch();
        assertNotNull(app.find("Unable to download content please check your device...."));
        assertNull(app.click("OK"));
        // Nothing was installed, so the app still counts as having no content.
        assertFalse(new ContentMetadataUtil().isAppHasContent(context()));

        // Only a new StartApp is made; the process state is not reset, and the next launch runs
        // the first install again now that the server answers.
        app = new StartApp();
        app.print = false;
        installContentAndAgree();
        server.getContentService().publish("2.0", "2099-12-31");
        passwordCustomer();
        restart();
        // Queued after the restart, so the BUNDLE_NOT_FOUND answer, sent with HTTP 200, goes to
        // the download that YES starts.
        server.getContentService().failNext(1, 200, "BUNDLE_NOT_FOUND", "No bundle");
        app.click("YES");
        assertNotNull(app.find("Unable to download new content. Will continue with existing content."));
        assertTrue(app.click("OK") instanceof SearchActivity);
        // The failed update leaves version 1.0 in place.
        assertEquals("1.0", dao().fetchVersion());
    }

    @Test
    public void debugServerCommandPicksTheServerOfTheNextCheck() throws Exception {
        passwordCustomer();
        installContentAndAgree();
        // The debug command, typed into the first text field on the screen, stores server number 3
        // in the server_url_key preference.
        type("$debug server 3");
        assertEquals(3, PrefUtil.getIntValue(context(), "server_url_key"));
        // Building an update manager turns that number into the matching URL, here INT_SERVER_URL,
        // and stores it as the Url preference.
        new NeoFaxContentUpdateManager(context());
        assertEquals(ContentUpdateManager.INT_SERVER_URL, PrefUtil.getStringValue(context(), "Url"));

        StandInServer second = new StandInServer();
        second.start();
        try {
            second.getContentService().publish("2.0", "2099-12-31");
            // Server 6 takes its URL from local_server_url_key, so the check at the restart asks
            // the second server and finds its 2.0 bundle.
            PrefUtil.setValue(context(), "local_server_url_key", second.getBaseUrl());
            type("$debug server 6");
            restart();
            assertNotNull(app.find("New content is available; would you want to download it now?"));
            assertEquals(second.getBaseUrl(), PrefUtil.getStringValue(context(), "Url"));
        } finally {
            second.stop();
        }
    }

    @Test
    public void privacyPolicyOnTheDownloadScreenOpensThePolicyPage() {
        app.launch();

        assertTrue(app.click("Privacy Policy") instanceof PrivacyPolicyActivity);
        // The policy address reaches the page screen as the url extra of its intent.
        assertEquals("https://www.privacy.example/privacy", app.top().getIntent().getStringExtra("url"));
        assertTrue(app.describe().contains("[page] https://www.privacy.example/privacy"));
    }

    /**
     * Each call makes a new DAO on the application context, so reads see what the app last stored.
     */
    NeoFaxDaoImpl dao() {
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(context());
        return dao;
    }

    /** An institution customer whose password has not been used yet. */
    void passwordCustomer() {
        dao().persistCustomerType("password");
        dao().persistCurrentPassword("NURSERY-2099");
    }

    void type(String text) {
        edit(app.top().getWindow().getDecorView()).setText(text);
        app.run();
    }

    /**
     * Depth-first search for the first EditText under a view; returns null when there is none.
     */
    static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // For a view that is not a group, the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Scans every dialog shown so far and keeps the last ProgressDialog, which after a recreate is
     * the newest one; the test fails when none was shown.
     */
    static ProgressDialog lastProgressDialog() {
        ProgressDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                last = (ProgressDialog) dialog;
            }
        }
        assertNotNull("no download progress shown", last);
        return last;
    }

    /**
     * Joins the text of every TextView under a view, depth first, each followed by a newline, so
     * one contains() check can cover both the title and the message of a dialog.
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder(view instanceof android.widget.TextView
                ? ((android.widget.TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
