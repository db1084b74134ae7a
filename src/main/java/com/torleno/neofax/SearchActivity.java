/*
 * Runs a search screen over three data sets: drugs, drug classes and enteral formulas. The screen
 * number in the launching intent picks the mode. onCreate reads the intent extras and wraps the
 * DAO class they name in a caching DAO. It then loads the full lists once, builds the view tree in
 * code, and fills three adapters by filtering those lists with the search text. Each keystroke
 * reschedules a delayed refilter, and the Drug/Category toggles swap the list adapter behind a
 * fade. onCreate also starts a background subscription refresh guarded by a static thread field,
 * and may show end-of-service dialogs.
 */
package com.torleno.neofax;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.commonandroid.db.SubscriptionDetails;
import com.torleno.commonandroid.util.ContentMetadataUtil;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.DebugCommandProcessor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.SubscriptionServiceClient;
import com.torleno.commonandroid.widget.ShowHideViewAnimationHelper;
import com.torleno.commonandroid.widget.TabToggleButton;
import com.torleno.neofax.db.CachedNeoFaxDaoImpl;
import com.torleno.neofax.db.DrugClassSummaryInfo;
import com.torleno.neofax.db.DrugSummaryInfo;
import com.torleno.neofax.db.FormulasDetali;
import com.torleno.neofax.db.NeoFaxDao;
import com.torleno.neofax.db.NeoFaxDaoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is the listener for its own toggle buttons, list rows and search field, so each
 * callback below works out which view fired it from shared fields.
 */
public class SearchActivity extends NeoFaxBaseActivityWithHelp implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		TextWatcher, TextView.OnEditorActionListener{

    private static final String LOGTAG = SearchActivity.class.getSimpleName();

    /**
     * Intent extra keys. CURRENT_SCREEN is 1 for all drugs with the Drug/Category toggle, 2 for
     * the drugs of one class, and 3 for formulas; any other value is handled like 1 by
     * setPreUIRequisites.
     */
    public static final String CURRENT_SCREEN = "extra.current.screen";
    public static final String NeoFax_DAO_CLASS = "extra.NeoFax.dao.class";
    public static final String DRUG_CLASS = "extra.drug.class";

    /**
     * Preferences file that holds the "lastTimeActionDone" timestamp written by the subscription
     * refresh thread.
     */
    public static final String PREFS = "PrefsFile";
    static final String KEY_EXP_DATE = "expDate";
    static final String KEY_PREF_CREATE = "prefTemp";
    static final String KEY_USERNAME = "userName";

    /**
     * View ids referenced by RelativeLayout rules in createUi, so they must stay distinct from one
     * another.
     */
    public static final int VIEW_ID_SEARCH_FILTER = 100;
    public static final int VIEW_ID_SEARCH_BY_GROUP = 101;
    public static final int VIEW_ID_SEARCH_BY_NAME = 102;
    public static final int VIEW_ID_SEARCH_BY_CLASS = 103;
    public static final int VIEW_ID_LIST = 104;
    public static final int VIEW_ID_CLEAR_SEARCH = 105;

    Typeface typeface;
    private static final int ACTION_MENU_DIALOG = 0;

    /**
     * Converted to pixels in createUi to give the height of the toggle row.
     */
    static final float TOGGLE_HEIGHT_DIP = 40f;
    private static final int TOGGLE_HEIGHT = 60;

    /**
     * Created during activity construction on the main thread, so the delayed refilter it posts
     * runs on the UI thread and may touch views and adapters.
     */
    private Handler searchFilterChangedHandler = new Handler();
    private static final int FILTER_DELAY_MS = 250; //milliseconds, fake it to allow characters to be typed before the search is processed

    private EditText searchFilter;
    private CompoundButton searchByDrug;
    private CompoundButton searchByCategory;
    private ListView searchResultsView;
    private TextView emptySearchResultTextView;
    private LinearLayout searchByLayout;
    private ImageButton clearSearchButton;

    /**
     * Adapters hold the filtered rows shown in the list, while the all* lists hold the unfiltered
     * data loaded once in loadDrugData. allDrugClassesList stays null when a class is selected.
     */
    private NeoFaxSummaryInfoListAdapter drugSummaryAdapter;
    private DrugClassSummaryInfoListAdapter drugClassSummaryAdapter;
    private NeoFaxSummaryInfoListAdapter formulasSummaryAdapter;
    private List<DrugSummaryInfo> allDrugsList;
    private List<DrugClassSummaryInfo> allDrugClassesList;
    private List<DrugSummaryInfo> allFormulasList;
    /**
     * Pending delayed refilter, kept so the next keystroke can cancel it before it runs.
     */
    private Runnable updateFilteredResultsCallback;
    /**
     * DAO implementation class taken from the intent; it is forwarded to every activity this
     * screen opens so they build the same kind of DAO.
     */
    private Class drugsDaoClass;

    /**
     * Set only when currentScreen is 2; createUi and loadDrugData switch to class mode when it is
     * non-null.
     */
    private DrugClassSummaryInfo selectedDrugClass;
    /**
     * Stays 1 unless the intent carries a CURRENT_SCREEN extra.
     */
    private int currentScreen = 1;

    /**
     * Caching wrapper around the source DAO built in initDatabase; all list and formula queries go
     * through it.
     */
    private NeoFaxDao neoFaxDao;

    /**
     * Assigned on the subscription refresh thread, not on the UI thread.
     */
    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Overridable hook. newDaoInstance instantiates the returned class reflectively, so it must be
     * a NeoFaxDaoImpl subtype with an accessible no-argument constructor.
     */
    protected Class getNeoFaxDaoClass() {
        return NeoFaxDaoImpl.class;
    }

    /**
     * Builds a plain, uncached DAO from getNeoFaxDaoClass, separate from neoFaxDao. The reflective
     * checked exceptions are rethrown unchecked, so a bad class makes onCreate fail at once.
     */
    protected NeoFaxDaoImpl newDaoInstance(){
        try {
            NeoFaxDaoImpl dao = (NeoFaxDaoImpl) getNeoFaxDaoClass().newInstance();
            dao.setContext(this);
            return dao;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("dao creation", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("dao creation", e);
        }
    }
    
    /**
     * Order matters here. The extras must be read before initDatabase, which uses drugsDaoClass,
     * and before loadDrugData, which uses selectedDrugClass. createUi must come before the
     * addFiltered* calls because they read searchFilter and the adapters. setPreUIRequisites comes
     * after the adapters are filled, because checking a toggle swaps an adapter into the list.
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        logi("onCreate");
        super.onCreate(savedInstanceState);
        // Placeholder content view; it is replaced by the tree returned from createUi.
        RelativeLayout view = new RelativeLayout(this);
        setContentView(view);
        getIntentWithExtras(getIntent());
    	initDatabase();
    	loadDrugData();
		setContentView(createUi());
		addFilteredDrugs();
		addFilteredClasses();
		addFilteredFormulas();
		setPreUIRequisites();
		// dao, customerType and details must be set before the refresh thread starts, because that
		// thread reads all three.
		dao = newDaoInstance();
        customerType = dao.fetchCustomerType();
        details = dao.fetchSubscription();
		fetchSubscriptionDetailsDaily();

		// Runs after the UI is built, since the dialogs it may show need the activity window.
		sunSetNotification();
    }

	/**
	 * Both date checks are independent, so one call can show a dialog and also expire the
	 * passwords. The cast requires the caching DAO to implement CustomerTypeDao. A customer type
	 * of "password" gets the enterprise dialog; any other value gets the paid-user dialog.
	 */
	protected void sunSetNotification() {
		if(DateUtil.getSunSetNotificationDate(this)){
			if(((CustomerTypeDao)neoFaxDao).fetchCustomerType().equals("password")){
				showSunsetAlertEnterpriseUser();
			} else {
				showSunsetAlertPaidUser();
			}
		}
		if(DateUtil.getSunSetTriggeredDate(this)){
			// Uses a freshly created uncached DAO rather than neoFaxDao.
			NeoFaxDaoImpl dao=newDaoInstance();
			dao.sunsetPasswordExpiration();
		}

	}

	/**
	 * Set in onCreate and read from the refresh thread.
	 */
	NeoFaxDaoImpl dao;
	String customerType;
	SubscriptionDetails details;

	/**
	 * Static, so it outlives a single activity instance. Once a thread has been stored here, later
	 * instances log and return instead of starting another.
	 */
	static Thread fetchSubscritionThread;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the minimum gap between two server fetches.
	 */
	private static Long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Runs the refresh off the UI thread because it may make a network call and write to the
	 * database and preferences.
	 */
	void fetchSubscriptionDetailsDaily() {

		if (fetchSubscritionThread != null) {
			Log.i(getClass().getSimpleName(), "fetch subscription already started");
			return;
		}

		fetchSubscritionThread = new Thread(new Runnable() {
			@Override
			public void run() {

				//fetch subscription if user marked as subscription user and doesnt have  downloaded data
				SubscriptionServiceClient serviceClient = new SubscriptionServiceClient(SearchActivity.this);

				// Only subscription customers go past this check. For every other customer type
				// the thread ends without persisting anything or touching the timestamp.
				if (customerType != null && customerType.equals("subscription")) {

					Calendar calendar = Calendar.getInstance();
					//Check when subscription last loaded db.
					settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					editor = settings.edit();

					// With no timestamp stored, this is the first run. The end date is set to a
					// fixed fallback first and replaced only by a successful server answer.
					if (!settings.contains("lastTimeActionDone")) {  //if doesnt have download data
						calendar.set(2022, Calendar.DECEMBER, 31);
						details.setEndDate(calendar.getTime());

						if (isNetworkAvailable()) {
							SubscriptionServiceClient.SubscriptionInfo info = serviceClient.fetchActiveSubscription(details.getUsername(),
									details.getPassword(), getSubscriptionAppName());
							// On any other response code, the fallback end date set above is kept.
							if ( serviceClient.getResponseCode() == SubscriptionServiceClient.CODE_SUCCESS) {
								details.setEndDate(info.getExpiration());
							}
						}
					} else {  // if has dowmload data,check if data has been downloaded earlier then 24 hours
						// Example: if the last pass was at T and now is T + 90,000,000 ms, then
						// elapsed is 90,000,000, which is at least 86,400,000, so the subscription
						// is fetched again when a network is available.
						Long timeLastActionDone = settings.getLong("lastTimeActionDone", 0);
						long elapsed = System.currentTimeMillis() - timeLastActionDone;

						if ((elapsed >= MILLISECS_PER_DAY) && isNetworkAvailable()) {
							SubscriptionServiceClient.SubscriptionInfo info = serviceClient.fetchActiveSubscription(details.getUsername(),
									details.getPassword(), getSubscriptionAppName());
							if ( serviceClient.getResponseCode() == SubscriptionServiceClient.CODE_SUCCESS) {
								details.setEndDate(info.getExpiration());
							}
						}
					}

					// Runs whether or not a fetch happened or succeeded, so the stored details
					// always reflect the latest end date held in memory.
					dao.persistSubscription(details);

					//fetch the current time
					long nowTime = System.currentTimeMillis();
					//save the updated time
					editor.putLong("lastTimeActionDone", nowTime);
					// The timestamp is rewritten on every pass, fetch or not, so the 24-hour gap
					// is measured from the last pass. commit writes synchronously, which is
					// acceptable on this background thread.
					editor.commit();

				}
			}
		});

		fetchSubscritionThread.start();

	}

	/**
	 * Returns false when there is no active network, as well as when the active one is not
	 * connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = con.getActiveNetworkInfo();
		return i != null && i.isConnected();

	}

	/**
	 * In class mode only the drugs whose ids belong to the class are loaded, and the class list is
	 * left null so addFilteredClasses skips itself. Formulas are loaded in every mode. Each result
	 * is copied into a new ArrayList.
	 */
	private void loadDrugData() {
    	if (selectedDrugClass != null)
    		allDrugsList = new ArrayList<>(neoFaxDao.fetchDrugSummaryById(selectedDrugClass.getDrugIds()));
    	else {
			allDrugsList = new ArrayList<>(neoFaxDao.fetchDrugSummary());
			allDrugClassesList = new ArrayList<>(neoFaxDao.fetchClassSummary());
    	}
		allFormulasList = new ArrayList<>(neoFaxDao.fetchFormulaSummary());
	}

	/**
	 * Checking searchByDrug fires onCheckedChanged when the state changes, which calls
	 * searchByName to put the drug adapter on the list. Screen 3 skips the toggle and goes
	 * straight to showFormulas.
	 */
	private void setPreUIRequisites(){
		if (currentScreen == 2){
			setTitle(selectedDrugClass.getName());
			searchByDrug.setChecked(true);
		} else if (currentScreen == 3){
			showFormulas();
		} else {
			setTitle("NeoFax");
			searchByDrug.setChecked(true);
		}
	}

	/**
	 * CURRENT_SCREEN overrides the default only when present. The DRUG_CLASS extra is read only
	 * for screen 2, so a class sent with any other screen number is ignored.
	 */
	private void getIntentWithExtras(Intent intent){
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().get(CURRENT_SCREEN) != null)
				currentScreen = intent.getExtras().getInt(CURRENT_SCREEN);
			if (currentScreen == 2) 
				selectedDrugClass = (DrugClassSummaryInfo) intent.getExtras().get(DRUG_CLASS);
			drugsDaoClass = (Class) intent.getExtras().get(NeoFax_DAO_CLASS);

		} else {
			logi("no extras");
			finish();
		}
    }

    /**
     * Builds the whole view tree in code. RelativeLayout resolves BELOW, LEFT_OF and ALIGN_* rules
     * by view id at layout time, so views may refer to siblings that are added later.
     */
    private View createUi() {
        final DeviceUtil deviceUtil = new DeviceUtil();
        int toggleHeight = (int) deviceUtil.convertDeviceIndependentToPhysical(this, TOGGLE_HEIGHT_DIP);
    	RelativeLayout.LayoutParams layoutParams;

        RelativeLayout mainlayout = new RelativeLayout(this);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainlayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

        searchByLayout = new LinearLayout(this);
        searchByLayout.setId(VIEW_ID_SEARCH_BY_GROUP);
        searchByDrug = makeSearchByButton("Drug ", VIEW_ID_SEARCH_BY_NAME);
        // The toggle row is filled only outside class mode, so searchByCategory stays null when a
        // class is selected. searchByDrug is still created in that case; it is not shown, but its
        // checked state drives searchByName and onItemClick.
        if(selectedDrugClass == null ){
        	LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toggleHeight);
        	lparams.gravity = Gravity.FILL_HORIZONTAL;
        	lparams.weight = 1f;
        	searchByLayout.addView(searchByDrug, lparams);
        	lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toggleHeight);
        	lparams.gravity = Gravity.FILL_HORIZONTAL;
        	lparams.weight = 1f;
        	searchByCategory = makeSearchByButton("Category", VIEW_ID_SEARCH_BY_CLASS);
        	searchByLayout.addView(searchByCategory, lparams);
        }
        // The toggle row sits below the search field, which is added after it; the id rule still
        // resolves.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_FILTER);
        mainlayout.addView(searchByLayout, layoutParams);


       	layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchFilter = new EditText(this);
		searchFilter.setId(VIEW_ID_SEARCH_FILTER);
		// Clearing the multi-line flag makes the enter key send an editor action, which is handled
		// in onEditorAction, instead of inserting a newline.
		searchFilter.setInputType(searchFilter.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		searchFilter.setOnEditorActionListener(this);
		searchFilter.addTextChangedListener(this);

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The field ends left of the clear button, which is right-aligned and stretched to the
		// field's top and bottom edges.
		layoutParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_CLEAR_SEARCH);
		mainlayout.addView(searchFilter, layoutParams);

		clearSearchButton = new ImageButton(this);
		clearSearchButton.setId(VIEW_ID_CLEAR_SEARCH);
		clearSearchButton.setImageResource(R.drawable.clear_icon);
        clearSearchButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
        clearSearchButton.setPadding(0, 0, 0, 0);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// Emptying the text goes through onTextChanged, so the full lists come back after
				// the filter delay.
				searchFilter.setText("");
			}
		});
		clearSearchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        clearSearchButton.setContentDescription("clearSearchButton");

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, VIEW_ID_SEARCH_FILTER);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_SEARCH_FILTER);
		mainlayout.addView(clearSearchButton, layoutParams);

		// All three adapters start empty and are filled by the addFiltered* calls in onCreate.
		// Formulas reuse the drug summary adapter type.
		drugSummaryAdapter = new NeoFaxSummaryInfoListAdapter(this,new ArrayList<DrugSummaryInfo>());
		drugClassSummaryAdapter = new DrugClassSummaryInfoListAdapter(this, new ArrayList<DrugClassSummaryInfo>());
		formulasSummaryAdapter = new NeoFaxSummaryInfoListAdapter(this, new ArrayList<DrugSummaryInfo>());

    	searchResultsView = new ListView(this);
		searchResultsView.setId(VIEW_ID_LIST);
		searchResultsView.setOnItemClickListener(this);
		// Hides the keyboard whenever the list's scroll state changes.
		searchResultsView.setOnScrollListener(scrollResult);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_BY_GROUP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainlayout.addView(searchResultsView, layoutParams);


		typeface = ResourcesCompat.getFont(this,R.font.app_font);

		// Placed below the toggle row over the list area; its visibility is switched by
		// showEmtyResult.
		emptySearchResultTextView = new AppCompatTextView(this);
		emptySearchResultTextView.setText("No Data Available");
		emptySearchResultTextView.setVisibility(View.GONE);
		emptySearchResultTextView.setGravity(Gravity.CENTER);
		emptySearchResultTextView.setTextSize(25);
		emptySearchResultTextView.setTextColor(Color.GRAY);
		emptySearchResultTextView.setPadding(0,150,0,150);

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_SEARCH_BY_GROUP);
		mainlayout.addView(emptySearchResultTextView, layoutParams);

		// built but never added to the layout
		View sideView = new View(this){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				Log.i(getClass().getSimpleName(), "side view touch event");
				return true;
			}
		};

		sideView.setBackgroundColor(Color.argb(128, 255, 0,0));

		// Layout parameters built for the side view, sized 25 px wide and aligned to the list's
		// right edge.
		layoutParams = new RelativeLayout.LayoutParams(25, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, VIEW_ID_LIST);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, VIEW_ID_LIST);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_LIST);
        mainlayout.setContentDescription("mainSearch");
		return mainlayout;
	}

    /**
     * Every toggle reports to onCheckedChanged on this activity.
     */
    private CompoundButton makeSearchByButton(String label, int buttonId) {
		CompoundButton button = new TabToggleButton(this, label, buttonId);
		button.setOnCheckedChangeListener(this);
		return button;
	}

    /**
     * Returns early because onCheckedChanged calls this on uncheck as well as check. The adapter
     * swap happens inside the runnable given to the fade helper, not right away.
     */
    private void searchByName() {
        if (!searchByDrug.isChecked())
            return;

        startListSwapAnimation(searchResultsView, new Runnable() {
            @Override
            public void run() {
                searchResultsView.setAdapter(drugSummaryAdapter);
                showEmtyResult(drugSummaryAdapter.isEmpty());
            }
        });
	    searchFilter.setHint("Enter the drug name here");
		searchFilter.setTypeface(typeface);
    }

	/**
	 * Ranks matches in two groups, each in the order of allDrugsList: names that start with the
	 * text first, then names or generic names that contain it. A generic name is tested only for
	 * containment. With an empty filter every name starts with "", so all drugs land in the first
	 * group. Example: with filter "cal", "Calcium" goes in the first group and "Dicalcium" in the
	 * second.
	 */
	private void addFilteredDrugs() {
		drugSummaryAdapter.clear();
		String searchVal = searchFilter.getText().toString().toLowerCase();
		// Text beginning with "$debug" goes to DebugCommandProcessor, and the list then filters as
		// if the field were empty. addFilteredFormulas repeats this check, so one refilter pass
		// hands the command to the processor twice.
		if (searchVal.startsWith("$debug")){
			new DebugCommandProcessor().process(this, searchVal);
			searchVal = "";
		}

		List<DrugSummaryInfo> prefixMatches = new ArrayList<>();
		List<DrugSummaryInfo> otherMatches = new ArrayList<>();

		for(DrugSummaryInfo s: allDrugsList) {
			if(s.getName().toLowerCase().startsWith(searchVal)) {
				prefixMatches.add(s);
			} else if(s.getName().toLowerCase().indexOf(searchVal) >= 0||s.getGenericName().toLowerCase().indexOf(searchVal) >= 0) {
				otherMatches.add(s);
			}
		}

		for(DrugSummaryInfo s: prefixMatches)
			drugSummaryAdapter.add(s);

		for(DrugSummaryInfo s: otherMatches)
			drugSummaryAdapter.add(s);

		// The empty-result label is updated only on drug screens, so a refilter in formula mode
		// does not overwrite it. In screen 1 with Category checked, addFilteredClasses runs after
		// this and sets the final label state.
		if (currentScreen == 1 || currentScreen == 2)
			showEmtyResult(drugSummaryAdapter.isEmpty());
	}
	
	/**
	 * Same two-group ranking as addFilteredDrugs, matched on the formula name only.
	 */
	private void addFilteredFormulas() {
		formulasSummaryAdapter.clear();
		String searchVal = searchFilter.getText().toString().toLowerCase();
		if (searchVal.startsWith("$debug")){
			new DebugCommandProcessor().process(this, searchVal);
			searchVal = "";
		}

		List<DrugSummaryInfo> prefixMatches = new ArrayList<>();
		List<DrugSummaryInfo> otherMatches = new ArrayList<>();

		for(DrugSummaryInfo s: allFormulasList) {
			if(s.getName().toLowerCase().startsWith(searchVal)) {
				prefixMatches.add(s);
			} else if(s.getName().toLowerCase().indexOf(searchVal) >= 0) {
				otherMatches.add(s);
			}
		}

		for(DrugSummaryInfo s: prefixMatches)
			formulasSummaryAdapter.add(s);

		for(DrugSummaryInfo s: otherMatches)
			formulasSummaryAdapter.add(s);

		// Only the formula screen lets formula results drive the empty-result label.
		if (currentScreen == 3)
			showEmtyResult(formulasSummaryAdapter.isEmpty());
	}
	
    /**
     * Mirror of searchByName for the class adapter; it returns early when Category is unchecked.
     */
    private void searchByClass() {
        if (!searchByCategory.isChecked())
            return;

		startListSwapAnimation(searchResultsView, new Runnable(){
			@Override
			public void run(){
				searchResultsView.setAdapter(drugClassSummaryAdapter);
				showEmtyResult(drugClassSummaryAdapter.isEmpty());
			}
		});

	    searchFilter.setHint("Enter the drug name here");
		searchFilter.setTypeface(typeface);
    }
    
	/**
	 * Returns without touching the adapter in class mode, where the class list was never loaded.
	 */
	private void addFilteredClasses() {
		if (allDrugClassesList == null)
			return;

		drugClassSummaryAdapter.clear();
		String searchVal = searchFilter.getText().toString().toLowerCase();

		List<DrugClassSummaryInfo> prefixMatches = new ArrayList<>();
		List<DrugClassSummaryInfo> otherMatches = new ArrayList<>();

		for(DrugClassSummaryInfo s: allDrugClassesList) {
			if(s.getName().toLowerCase().startsWith(searchVal)) {
				prefixMatches.add(s);
			} else if(s.getName().toLowerCase().indexOf(searchVal) >= 0) {
				otherMatches.add(s);
			}
		}

		for(DrugClassSummaryInfo s: prefixMatches)
			drugClassSummaryAdapter.add(s);

		for(DrugClassSummaryInfo s: otherMatches)
			drugClassSummaryAdapter.add(s);

		// searchByCategory is non-null here: the class list is loaded only when no class is
		// selected, and that is also when createUi builds the Category toggle.
		if (searchByCategory.isChecked()){
			showEmtyResult(drugClassSummaryAdapter.isEmpty());
		}
	}

	private void showEmtyResult(boolean isEmtpy){
		emptySearchResultTextView.setVisibility(isEmtpy ? View.VISIBLE: View.GONE);
	}

	/**
	 * Below Honeycomb the swap runs at once without animation. Otherwise the runnable is handed to
	 * the fade-out-then-in helper.
	 */
	void startListSwapAnimation(final View list, final Runnable swapedNotifier) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { //animation is not available
			swapedNotifier.run();
			return;
		}
		ShowHideViewAnimationHelper animationHelper = new ShowHideViewAnimationHelper();
		animationHelper.startFadeOutThenInAnimation(list, swapedNotifier);
	}

	/**
	 * Debounces typing. Example: keys pressed 100 ms apart cancel each other's pending callback,
	 * so only one refilter runs, 250 ms after the last key. All three lists are refiltered
	 * whatever the current mode.
	 */
	@Override
	public void onTextChanged(CharSequence seq, int start, int before, int count) {
		Log.i(getClass().getSimpleName(), "onTextChanged, seq= " + seq);
		if (updateFilteredResultsCallback != null) {
			searchFilterChangedHandler.removeCallbacks(updateFilteredResultsCallback);
			updateFilteredResultsCallback = null;
		}
		updateFilteredResultsCallback = new Runnable() {
			@Override
			public void run() {
				addFilteredDrugs();
				addFilteredClasses();
				addFilteredFormulas();
			}
		};

		searchFilterChangedHandler.postDelayed(updateFilteredResultsCallback, FILTER_DELAY_MS);
	}

	/**
	 * Required by TextWatcher and left empty; only onTextChanged drives filtering.
	 */
	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * Any editor action, such as the enter key, only hides the keyboard. Returning true consumes
	 * the action, so no other handling follows.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		logi("onEditorAction");
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return true;
	}

    /**
     * The lifecycle overrides below only log before delegating to the base class.
     */
    @Override 
    protected void onStart() {
    	logi("onStart");
    	super.onStart();
    }

    @Override 
    protected void onResume() {
    	logi("onResume");
    	super.onResume();
    }

    @Override 
    protected void onPause() {
    	logi("onPause");
    	super.onPause();
    }

    @Override 
    protected void onRestart() {
    	logi("onRestart");
    	super.onRestart();
    }

    @Override 
    protected void onStop() {
    	logi("onStop");
    	super.onStop();
    }

    @Override
	public void onBackPressed() {
    	logi("onBackPressed");
    	super.onBackPressed();
    }

    /**
     * Creates the source DAO from the class named in the intent, gives it this context, and wraps
     * it in the cache. Casts elsewhere to CustomerTypeDao and ContentMetadataDao rely on the
     * cached wrapper implementing those interfaces.
     */
    private void initDatabase() {
    	try {
	        NeoFaxDaoImpl daoImpl = (NeoFaxDaoImpl) drugsDaoClass.newInstance();
	        CachedNeoFaxDaoImpl cachedDaoImpl = new CachedNeoFaxDaoImpl();
	        daoImpl.setContext(this);
			cachedDaoImpl.setSourceDao(daoImpl);
			neoFaxDao = cachedDaoImpl;
		} catch (IllegalAccessException e) {
			throw new RuntimeException("dao creation", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("dao creation", e);
		}
    }

    /**
     * Keeps the two toggles mutually exclusive. Checking one sets the other to the opposite state,
     * which fires a nested call for that button; its searchBy* method returns early because it is
     * now unchecked. The nesting stops because setChecked does not notify when the state is
     * unchanged.
     */
    @Override
	public void onCheckedChanged(CompoundButton button, boolean selected) {
        logi("onCheckedChanged");
        if (button == searchByDrug) {
        	// searchByCategory is null in class mode, where only the drug toggle exists.
        	if (searchByCategory != null)
        		searchByCategory.setChecked(!selected);
        	searchByName();
        } else if (button == searchByCategory) {
        	searchByDrug.setChecked(!selected);
        	searchByClass();
        }
        
	}

	/**
	 * position indexes whichever adapter is on the list. Screen 3 is tested first because
	 * searchByDrug can still be checked while formulas are shown.
	 */
	@Override 
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
		if (currentScreen == 3)
			showFormulaMonograph(position);
		else if (searchByDrug.isChecked())
			showDrugDetails(position);
		else
			showDrugsInClass(position);

	}

    /**
     * Forwards the DAO class under the detail screen's own key, so that screen builds the same
     * kind of DAO.
     */
    private void showDrugDetails(int position){
		DrugSummaryInfo drugSummaryInfo = drugSummaryAdapter.getItem(position);
		Intent drugDetailsIntent = new Intent(this, DrugDetailActivity.class);
		drugDetailsIntent.putExtra("extra.drug.info", drugSummaryInfo);
		drugDetailsIntent.putExtra("extra.drugs.dao.class", drugsDaoClass);
		startActivity(drugDetailsIntent);
    }
    
    /**
     * Opens another instance of this.getClass(), so subclasses reopen themselves, in screen 2
     * scoped to the chosen class.
     */
    private void showDrugsInClass(int position){
		DrugClassSummaryInfo drugClassSummaryInfo = drugClassSummaryAdapter.getItem(position);
		Intent drugDetailsIntent = new Intent(this, this.getClass());
		drugDetailsIntent.putExtra(CURRENT_SCREEN, 2);
		drugDetailsIntent.putExtra(DRUG_CLASS, drugClassSummaryInfo);
		drugDetailsIntent.putExtra(NeoFax_DAO_CLASS, drugsDaoClass);
		startActivity(drugDetailsIntent);
    }
    
	/**
	 * Fetches the formula detail on the UI thread before launching. The cast expects the DAO to
	 * return an ArrayList so the list can travel as an extra.
	 */
	private void showFormulaMonograph(int position){
		long drugId = formulasSummaryAdapter.getItem(position).getId();
		ArrayList<FormulasDetali> formulasDetail = (ArrayList<FormulasDetali>) neoFaxDao.fetchFormulaDetail(drugId);
		Intent formulaDetailsIntent = new Intent (this, FormulasMonographActivity.class);
		formulaDetailsIntent.putExtra("extra.formula.detail", formulasDetail);
		startActivity(formulaDetailsIntent);
	}

	/**
	 * Hides the keyboard as soon as the list's scroll state changes, so the results are not
	 * covered while browsing.
	 */
	protected AbsListView.OnScrollListener scrollResult = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
			InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imManager.hideSoftInputFromWindow(searchFilter.getWindowToken(), 0);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

    /**
     * Restarts this screen in mode 1 with no class. NEW_TASK together with CLEAR_TASK replaces the
     * existing task, so back does not return to earlier screens.
     */
    @Override
 	protected void showDrugs() {
 		Intent intent = new Intent(this, this.getClass());
 		intent.putExtra(CURRENT_SCREEN, 1);
 		intent.putExtra(DRUG_CLASS, (Serializable) null);
 		intent.putExtra(NeoFax_DAO_CLASS, drugsDaoClass);
 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
 		startActivity(intent); 
 	}

    /**
     * Switches this instance to formula mode in place. Clearing the text schedules a refilter
     * through onTextChanged, and since currentScreen is now 3, addFilteredFormulas then sets the
     * empty-result label. The toggles are hidden only outside class mode, the only mode in which
     * both exist.
     */
    @Override
	protected void showFormulas() {
		currentScreen = 3;
        setTitle("Enteral Formulas");
	    searchFilter.setText("");

	    if (selectedDrugClass == null) {

		    searchByDrug.setVisibility(View.GONE);
		    searchByCategory.setVisibility(View.GONE);

	    }

        startListSwapAnimation(searchResultsView, new Runnable() {
            @Override
            public void run() {
                searchResultsView.setAdapter(formulasSummaryAdapter);
            }
        });
        searchFilter.setHint("Enter the formula name here");
	}

    /**
     * Subscription customers get the paid info screen; every other customer type gets the plain
     * one. The cast requires neoFaxDao to implement CustomerTypeDao.
     */
    protected Class getInfoActivityClass(){
        if(((CustomerTypeDao) neoFaxDao).fetchCustomerType().equals("subscription")){
            return MainActivity.PaidInfoActivity.class;
        } else {
            return InfoActivity.class;
        }
    }

    /**
     * The DAO class goes along so the info screen can build its own DAO.
     */
    @Override
 	protected void showInfo() {
 		Intent intent = new Intent(this, getInfoActivityClass());
 		intent.putExtra("extra.drugs.dao.class", drugsDaoClass);
        startActivity(intent);
 	}

    private boolean hasContentExpired() {
        ContentMetadataUtil util = new ContentMetadataUtil();
        return util.hasContentExpired((ContentMetadataDao) neoFaxDao);
    }

    /**
     * Every log line from this class shares LOGTAG as its tag.
     */
    private static void logi(String text) {
    	Log.i(LOGTAG, text);
    } 

	private static final String MESSAGE_CONTENT_EXPIRED = "Content has expired. In order to continue using this " +
			"application, please download the free content available on Google Play or contact support at " +
			"https://support.example/help" + " for further assistance.";
	private static final String MESSAGE_EULA = "Access to and use of any information in the application" + " is subject to the terms of the Acme Labs End User License Agreement.";
	private static final String SHOW_AND_ACCEPT_EULA = "Show and Accept EULA";

	/**
	 * Dialog texts for the two end-of-service alerts; sunSetNotification picks one by customer
	 * type.
	 */
	private static final String PAID_USER_MESSAGE="After November 30, 2022, this app will no longer be available. If your organization subscribes to Micromedex online, please reinstall this application from the app " +
			"store. If you do not have a subscription to Micromedex online, we recommend a license to" +
			" DynaMedex for individual access to trusted drug and disease content. Contact Micromedex Support for any questions.";
	private static final String ENTERPRISE_USER_MESSAGE="After November 30, 2022, this app will no longer be available. If your organization subscribes to Micromedex online, please reinstall this application from the app " +
			"store. Please access the app passwords from your online subscription before downloading. We apologize for any inconvenience. Contact Micromedex " +
			"Support for any questions.";
	/**
	 * Not cancelable, so only its buttons close it. The positive button opens a store listing
	 * through ACTION_VIEW, and Cancel simply dismisses.
	 */
	public void showSunsetAlertEnterpriseUser(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Important Update")
				.setCancelable(false)
				.setMessage(ENTERPRISE_USER_MESSAGE)
				.setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.merative.neofax"));
						startActivity(browserIntent);

					}
				})

				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Three buttons: the neutral one opens a web site, the positive one opens the store listing,
	 * and Ok dismisses. Like the enterprise dialog, back or an outside tap cannot close it.
	 */
	public void showSunsetAlertPaidUser(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Important Update")
				.setCancelable(false)
				.setMessage(PAID_USER_MESSAGE)
				.setNeutralButton("Open DynaMedex",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.dynamedex.com"));
						startActivity(browserIntent);
					}
				})
				.setPositiveButton("Open Play Store", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.merative.neofax"));
						startActivity(browserIntent);

					}
				})

				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});


		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

/**
 * Application identifier sent with each subscription fetch in fetchSubscriptionDetailsDaily.
 */
public String getSubscriptionAppName() {
	return "com.thomsonreuters.neofax";
}
}
