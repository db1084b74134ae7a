/*
 * Acts as the launcher that chains the app's startup screens: it starts a background content check
 * and a splash screen, then sends each finished child activity through handleActivityCompletion,
 * which returns the next request code for startNextActivity to launch. Any route toward search
 * first passes through handleSearchRequestPrequisites, which may insert customer-type,
 * subscription or password screens. The static contentCheckThread is shared with
 * handleSplashCompletion, which waits on it before reading the download flag that the check writes
 * to preferences. Before search opens, a database preload and a once-per-day activity log run on
 * their own threads. When search finishes, the cached data is cleared and this activity ends.
 */
package com.torleno.neofax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.FrameLayout;

import com.torleno.commonandroid.activity.ContentDownloadActivity;
import com.torleno.commonandroid.activity.CustomerPasswordActivity;
import com.torleno.commonandroid.activity.CustomerTypeActivity;
import com.torleno.commonandroid.activity.GoogleSubscriptionActivity;
import com.torleno.commonandroid.activity.NavContentListActivity;
import com.torleno.commonandroid.activity.SplashActivity;
import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.neofax.db.CachedNeoFaxDaoImpl;
import com.torleno.neofax.db.NeoFaxDaoImpl;
import com.torleno.neofax.util.NeoFaxContentUpdateManager;

import java.io.IOException;

public class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, and
     * handleActivityCompletion and startNextActivity reuse the same values as next steps, with -1
     * meaning there is no next step.
     */
    protected static final int SPLASH_REQUEST = 1;
    protected static final int SEARCH_REQUEST = 2;
    protected static final int CUSTOMER_TYPE_REQUEST = 3;
    protected static final int SUBSCRIPTION_REQUEST = 4;
    protected static final int PASSWORD_REQUEST = 5;
    protected static final int DOWNLOAD_REQUEST = 6;
    static final String APP_PK = "YOUR_APP_PUBLIC_KEY";

    /**
     * Saved as true in onSaveInstanceState; onCreate checks it so a recreated instance, for
     * example after rotation, does not restart the content check and the splash screen.
     */
    static final String KEY_STARTED = "started";
    /**
     * Static so it outlives a single activity instance: startBackgroundContentUpdateCheck refuses
     * to start a second check while it is set, and handleSplashCompletion joins it and sets it
     * back to null.
     */
    static Thread contentCheckThread;
    /**
     * Set by a successful password screen and consumed by the next handleSearchRequestPrequisites,
     * which clears it, so one password success lets exactly one search launch skip the password
     * check.
     */
    boolean passwordOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        // Configures the shared download screen's static resources on every creation, before any
        // download screen can be launched.
        initCommonActivities();
        boolean started = false;
        if( savedInstanceState != null && savedInstanceState.getBoolean(KEY_STARTED)) {
            started = true;
            Log.i(getClass().getSimpleName(),"already started");
        }
        if( !started ) {
            // The check runs on its own thread while the splash shows; handleSplashCompletion
            // later waits for it to finish.
            startBackgroundContentUpdateCheck();
            startSplashActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(getClass().getSimpleName(),"save instance state");
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STARTED, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(getClass().getSimpleName(),"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(getClass().getSimpleName(),
                String.format("activity completed, requestId= %d, resultCode= %d", requestCode, resultCode));
        // The returned code, including -1 when this activity is finishing, goes straight to
        // startNextActivity; -1 lands in its default branch, which only logs.
        int nextRequest = handleActivityCompletion(requestCode, resultCode, data);
        startNextActivity(nextRequest);
    }

    /**
     * Overridable so newDaoInstance can build a different NeoFaxDaoImpl subclass by reflection.
     */
    protected Class getNeoFaxDaoClass() {
        return NeoFaxDaoImpl.class;
    }

    protected int handleActivityCompletion(int requestCode, int resultCode, Intent data) {
        int nextRequest = -1;
        switch (requestCode) {
            case SPLASH_REQUEST:
                nextRequest = handleSplashCompletion();
                break;
            case SEARCH_REQUEST:
                // When search returns, the cached data is cleared and this activity finishes;
                // nextRequest stays -1, so nothing else is started.
                unloadDatabase();
                finish();
                break;
            case CUSTOMER_TYPE_REQUEST:
                nextRequest = handleCustomerTypeCompletion(resultCode);
                break;
            case SUBSCRIPTION_REQUEST:
                nextRequest = handleSubscriptionRequestCompletion(resultCode);
                break;
            case PASSWORD_REQUEST:
                nextRequest = handlePasswordRequestCompletion(resultCode);
                break;
            case DOWNLOAD_REQUEST:
                if ( resultCode == RESULT_OK ) {
                    nextRequest = SEARCH_REQUEST;
                } else {
                    finish();
                }
                break;
            // Unknown request codes fall back to search, which still passes through the
            // prerequisite gates below.
            default:
                nextRequest = SEARCH_REQUEST;
        }
        // Every route to search is filtered through the prerequisite gates, so a handler that
        // returns SEARCH_REQUEST may in fact trigger a customer-type, subscription or password
        // screen.
        return nextRequest == SEARCH_REQUEST ? handleSearchRequestPrequisites() : nextRequest;
    }

    /**
     * Checks the gates in a fixed order and returns the first one that applies: customer type
     * first, then subscription only for type "subscription", then password only for type
     * "password" when no password success is pending. For example, type "password" with passwordOk
     * true goes straight to SEARCH_REQUEST. The helper activities are created here only to call
     * activityNeeded and are never started from these instances.
     */
    int handleSearchRequestPrequisites() {
        String type = fetchCustomerType();
        int nextRequestId;
        if (new DrugsCustomerTypeActivity().activityNeeded(this)) {
            nextRequestId = CUSTOMER_TYPE_REQUEST;
        } else if (type.equals("subscription") && new PaidSubscriptionActivity().activityNeeded(this)) {
            nextRequestId = SUBSCRIPTION_REQUEST;
        } else if( type.equals("password") && !passwordOk ) {
            if (new MyCustomerPasswordActivity().activityNeeded(this))
                nextRequestId = PASSWORD_REQUEST;
            else
                nextRequestId = SEARCH_REQUEST;
        } else {
            nextRequestId = SEARCH_REQUEST;
        }
        // Cleared on every path so that a password success is honored only for the next
        // evaluation.
        passwordOk = false;
        return nextRequestId;
    }

    String fetchCustomerType() {
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(this);
        return dao.fetchCustomerType();
    }


    /**
     * Stores null as the customer type; called when the subscription or password screen does not
     * return RESULT_OK.
     */
    void resetCustomerType() {
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(this);
        dao.persistCustomerType(null);
    }

    int handleCustomerTypeCompletion(int resultCode) {
        int nextRequestId = -1;
        if (resultCode == RESULT_OK) {
            nextRequestId = SEARCH_REQUEST;
        } else {
            finish();
        }
        return nextRequestId;
    }

    /**
     * Any result other than RESULT_OK clears the stored customer type; either way the flow goes
     * back through the search prerequisites rather than straight to search.
     */
    int handleSubscriptionRequestCompletion(int resultCode) {
        boolean resetCustomerType = true;
        if( resultCode == RESULT_OK ) {
            resetCustomerType = false;
        }
        if( resetCustomerType) {
            resetCustomerType();
        }
        return  SEARCH_REQUEST;
    }

    /**
     * Records the password outcome for handleSearchRequestPrequisites and, on failure, also clears
     * the customer type before the prerequisites are run again.
     */
    int handlePasswordRequestCompletion(int resultCode) {
        if( resultCode == RESULT_OK ) {
            passwordOk = true;
        } else {
            passwordOk = false;
            resetCustomerType();
        }
        return SEARCH_REQUEST;
    }

    protected void startNextActivity(int requestId) {
        switch (requestId) {
            case SEARCH_REQUEST:
                startPrerequisitesForSearchActivity();
                break;
            case CUSTOMER_TYPE_REQUEST:
                startCustomerTypeActivity();
                break;
            case SUBSCRIPTION_REQUEST:
                startSubscriptionActivity();
                break;
            case PASSWORD_REQUEST:
                startPasswordActivity();
                break;
            case DOWNLOAD_REQUEST:
                startDownloadActivity();
                break;
            default:
                Log.e(getClass().getSimpleName(), "unknown next request: " + requestId);
        }
    }

    /**
     * Preload and activity logging run on background threads and are not awaited, so the search
     * screen can open before they finish; the pending-download preference is cleared before search
     * starts.
     */
    private void startPrerequisitesForSearchActivity() {
        startBackgroundPreloadDatabase();
        if (shouldLogActivity()) {
            new SubscriptionServiceClient(this);
            startBackgroundLogActivity();
        }
        PrefUtil.clearShouldDownload(getApplicationContext());
        startSearchActivity();
    }
    void startBackgroundPreloadDatabase() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getSimpleName(),"thread preload");
                preloadDatabase();
            }
        });
        t.start();
    }

    /**
     * Runs off the main thread: fetching the drug and class summaries through the caching DAO
     * fills its cache for the search screen, and the expiration date is refreshed only when the
     * preference flag asks for it.
     */
    void preloadDatabase() {
        NeoFaxDaoImpl dao = newDaoInstance();
        CachedNeoFaxDaoImpl cachedDao = new CachedNeoFaxDaoImpl();
        cachedDao.setSourceDao(dao);
        cachedDao.fetchDrugSummary();
        cachedDao.fetchClassSummary();
        if (isExpDateNeedsUpdate(getApplicationContext())) {
            ContentMetadataUtil contentUtil = new ContentMetadataUtil();
            contentUtil.updateExpirationDate(getApplicationContext(), cachedDao);
        }
    }

    /**
     * Compares day-of-year numbers only; for example, last logged on day 45 with today being day
     * 46 gives true, while a second launch on day 46 gives false.
     */
    boolean shouldLogActivity() {
        int todayDOY = DateUtil.getDayOfYear();
        int lastLoggedDOY = PrefUtil.getIntValue(getApplicationContext(), "last_log_activity_key");
        return lastLoggedDOY != todayDOY;
    }

    /**
     * The day is stored only when the server reports success, so a failed attempt is tried again
     * on the next search launch.
     */
    void startBackgroundLogActivity() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getSimpleName(),"thread log activity");
                if (logAppActivity()) {
                    Log.i(getClass().getSimpleName(), "activity logged");
                    PrefUtil.setValue(getApplicationContext(), "last_log_activity_key", DateUtil.getDayOfYear());
                    Log.i(getClass().getSimpleName(), "activity recorded");
                }  else {
                    Log.i(getClass().getSimpleName(), "activity not logged");
                }
            }
        });
        t.start();
    }
    /**
     * Blocking network call made from startBackgroundLogActivity's thread; success means the
     * client's response code equals CODE_SUCCESS.
     */
    protected boolean logAppActivity() {
        final SubscriptionServiceClient subscriptionServiceClient = new SubscriptionServiceClient(this);
        NeoFaxDaoImpl dao =  newDaoInstance();
        subscriptionServiceClient.logAppActivity(dao.fetchSubscription().getUsername(),
                "neofax", dao.getBuildNumber());
        return subscriptionServiceClient.getResponseCode() == SubscriptionServiceClient.CODE_SUCCESS;
    }

    /**
     * Builds the DAO reflectively from getNeoFaxDaoClass, so that class must be NeoFaxDaoImpl or a
     * subclass with an accessible no-argument constructor; reflection failures become a
     * RuntimeException, and a wrong type fails at the cast.
     */
    protected NeoFaxDaoImpl newDaoInstance() {
        try {
            NeoFaxDaoImpl dao =  (  NeoFaxDaoImpl )getNeoFaxDaoClass().newInstance();
            dao.setContext(this);
            return dao;
        } catch (IllegalAccessException e ){
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e ){
            throw new RuntimeException("dao creation", e);
        }
    }

    /**
     * Clears a static cache, which affects every CachedNeoFaxDaoImpl in the process.
     */
    protected void unloadDatabase() {
        CachedNeoFaxDaoImpl.clearCachedData();
    }

    void startSplashActivity() {
        Log.i(getClass().getSimpleName(), "startSplashActivity");
        Intent intent = new Intent(this, SplashActivity.class);
        // The splash screen receives its layout resource id through this extra.
        intent.putExtra("extra.splash", R.layout.splash_screen);
        startActivityForResult(intent, SPLASH_REQUEST);
    }

    protected Class getInteractionsDaoClass () {
        return NeoFaxDaoImpl.class;
    }

    protected Class getSearchActivityClass() {
        return SearchActivity.class;
    }
    /**
     * Nested activities are public static so the platform can create them with their no-argument
     * constructors; each one only supplies app-specific DAO classes, names and header images to
     * its shared base screen.
     */
    public static class MyCustomerPasswordActivity extends CustomerPasswordActivity {

        @Override
        protected Class getDaoClass() {
            return NeoFaxDaoImpl.class;
        }

        @Override
        protected String getAppNameForPassword() {
            return "NeoFax_Pediatrics";
        }

        @Override
        protected int getHeaderLeftResourceId() {
            return R.drawable.header_logo_2;
        }

        @Override
        protected int getHeaderRightResourceId() {
            return R.drawable.header_logo_1;
        }

        @Override
        protected int getSplashResourceId() {
            return -1;
        }

        @Override
        protected String getPaidAppName() {
            return null;
        }

        @Override
        protected String getPaidAppStoreUrl() {
            return null;
        }
    }

    public static class DrugsCustomerTypeActivity extends CustomerTypeActivity {
        @Override
        protected Class getDaoFactory() {
            return NeoFaxDaoImpl.class;
        }

        @Override
        protected String getAppNameForType() {
            return "NeoFax";
        }

        @Override
        protected int getLeftSplashResource() {
            return R.drawable.header_logo_2;
        }

        @Override
        protected int getRightSplashResource() {
            return R.drawable.header_logo_1;
        }
    }



    private void startCustomerTypeActivity() {
        Log.i(getClass().getSimpleName(), "startCustomerTypeActivity");
        Intent intent = new Intent(this, DrugsCustomerTypeActivity.class);
        startActivityForResult(intent, CUSTOMER_TYPE_REQUEST);
    }
    private void startSubscriptionActivity() {
        Log.i(getClass().getSimpleName(),"startSubscriptionActivity");
        Intent intent = new Intent(this, PaidSubscriptionActivity.class);
        startActivityForResult(intent, SUBSCRIPTION_REQUEST);
    }

    private void startPasswordActivity() {
        Log.i(getClass().getSimpleName(),"startPasswordActivity");
        Intent intent = new Intent(this, MyCustomerPasswordActivity.class);
        startActivityForResult(intent, PASSWORD_REQUEST);
    }

    private void startSearchActivity() {
        Log.i(getClass().getSimpleName(), "startSearchActivity");
        // CLEAR_TOP removes any activities above an existing search instance in the task, and the
        // DAO class travels as an extra for the search screen to use.
        Intent intent = new Intent(this, getSearchActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra.NeoFax.dao.class", getInteractionsDaoClass());
        startActivityForResult(intent,SEARCH_REQUEST);
    }

    private void initCommonActivities() {
        ContentDownloadActivity.setContentUpdateManager(getContentUpdateManager());
        ContentDownloadActivity.setSplashResource(R.drawable.splash);
        ContentDownloadActivity.setAppIconResource(R.drawable.img_appicon);
        ContentDownloadActivity.setDownloadMessageResource(R.string.content_download_message);
    }

    protected ContentUpdateManager getContentUpdateManager() {
        return new NeoFaxContentUpdateManager(getApplicationContext());
    }

    /**
     * Inserts a subscription entry as the third item; List.add at index 2 requires the base items
     * to hold at least two entries.
     */
    public static class PaidInfoActivity extends InfoActivity {        @Override
            protected void initItems() {
            super.initItems();
            getItems().add(2, new NeoFaxNavContentListActivity.ContentItem("Subscription Information", null,
                            PaidSubscriptionInfoActivity.class, null,  null, null));
        }

    }

    /**
     * Decides whether content must be downloaded and writes the answer to the
     * "content_should_download_key" preference for handleSplashCompletion. Branches are tried in
     * order: no content at all; a database that does not work with the new key, which also sets
     * the update and key-error flags; expired content, which also switches the download message;
     * otherwise whatever ContentDownloadActivity.activityNeeded reports.
     */
    void startBackgroundContentUpdateCheck() {
        if( contentCheckThread != null ) {
            Log.i(getClass().getSimpleName(),"content check already started");
            return;
        }
        contentCheckThread = new Thread( new Runnable() {
            public void run() {
            try {
                if(!(new ContentMetadataUtil()).isAppHasContent(getApplicationContext())){
                    Log.i(getClass().getSimpleName(), "content downloading during first launch of app");
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                }else if(!new ContentMetadataUtil().isDbWorkingWithNewKey(getBaseContext()))
                {
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                    PrefUtil.setValue(getApplicationContext(), "update_content", true);
                    PrefUtil.setValue(getApplicationContext(), "update_content_if_db_key_error", true);
                }else if (new ContentMetadataUtil().hasContentExpired(getApplicationContext())) {
                    Log.i(getClass().getSimpleName(), "content has expired");
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                    ContentDownloadActivity.setDownloadMessageResource(R.string.update_after_content_has_expared_message);
                }else {
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", ContentDownloadActivity.activityNeeded());
                }
            } catch (IOException e) {
                if (new ContentMetadataUtil().isAppHasContent(getApplicationContext()) && !(new ContentMetadataUtil().hasContentExpired(getApplicationContext()))) {
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", false);
                } else {
                    PrefUtil.setValue(getApplicationContext(), "content_should_download_key", true);
                    PrefUtil.setValue(getApplicationContext(), "has_content_check_error_key", true);
                }
                Log.e(getClass().getSimpleName(), "io exception during checking for update" + e.getMessage());
            }
            Log.i(getClass().getSimpleName(), "done content check");
            // Recorded after both the normal path and the IOException path, as a day-of-year
            // number.
            PrefUtil.setValue(getApplicationContext(), "last_server_connection_datestamp_key", DateUtil.getDayOfYear());
            Log.i(getClass().getSimpleName(), "last server connection timestamp is saved ");
        }
        });
        contentCheckThread.start();

    }

    /**
     * Blocks the main thread until the content check finishes, so its download flag is final
     * before it is read; nulling the field lets a later launch start a fresh check.
     */
    int handleSplashCompletion() {
        Log.i(getClass().getSimpleName(), "wait for content check");
        try {
            if (contentCheckThread != null) {
                contentCheckThread.join();
                contentCheckThread = null;
            }
        } catch (InterruptedException e) {
            Log.d(getClass().getSimpleName(), "interrupted", e);
        }
        int nextRequestId;
        // Search is chosen only when no download is flagged and the "eula_show_needed_key"
        // preference is true; every other combination goes to the download screen, which returns
        // to search on success.
        if( ! PrefUtil.getBooleanValue(getApplicationContext(), "content_should_download_key")  && PrefUtil.getBooleanValue(this, "eula_show_needed_key")) {
            nextRequestId = SEARCH_REQUEST;
        } else {
            nextRequestId = DOWNLOAD_REQUEST;
        }
        return nextRequestId;
    }

    void startDownloadActivity() {
        Log.i(getClass().getSimpleName(), "startDownloadActivity");
        Intent intent = new Intent(this, ContentDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, DOWNLOAD_REQUEST);
    }

    private boolean isExpDateNeedsUpdate(Context context) {
        return PrefUtil.getBooleanValue(context, "expiration_date_needs_update_key");
    }

    /**
     * Supplies purchase settings to the shared subscription screen: the public key, item id, app
     * identifier and support link, with a purchase required after registration.
     */
    public static class PaidSubscriptionActivity extends GoogleSubscriptionActivity {
        @Override
        public Class getSubscriptionDaoFactory() {
            return NeoFaxDaoImpl.class;
        }

        @Override
        public String getAppPublicKey() {
            return APP_PK;
        }

        @Override
        public boolean getPurchaseRequiredAfterRegistration() {
            return true;
        }

        @Override
        public String getPurchaseItemId() {
            return "prod.neofax.item";
        }

        @Override
        public int getLeftSplashResource(){
            return R.drawable.header_logo_2;
        }

        @Override
        public int getRightSplashResource(){
            return R.drawable.header_logo_1;
        }

        @Override
        public String getSubscriptionAppName() {
            return "com.thomsonreuters.neofax";
        }

        @Override
        public String getSupportUrl() {
            return "https://www.ibm.com/support/home/pages/support-guide/?product=4592222";
        }
    }

    /**
     * The more-icon resource is a static setting, so it must be set before super.onCreate builds
     * the list.
     */
    public static class PaidSubscriptionInfoActivity extends NeoFaxSubscriptionInfoActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            NavContentListActivity.setMoreIconResource(R.drawable.chevron_right);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected SubscriptionDao getDao() {
            NeoFaxDaoImpl dao =  new NeoFaxDaoImpl();
            dao.setContext(this);
            return dao;
        }

    }

    /**
     * Returning false means no options menu is shown for this launcher.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
