/*
 * Shows a full-screen chooser where the user picks one of two customer types, "password" or
 * "subscription", and stores the pick through a DAO that is built by reflection from a class the
 * subclass names. Subclasses supply that DAO class, the two header image resources and an app
 * name, and the app name decides which preamble and button label the first section shows. onCreate
 * builds the whole view tree in code: a header, then the password section, then the restore
 * section. The sections are chained top to bottom by RelativeLayout BELOW rules keyed on fixed
 * view ids and wrapped in a ScrollView. A click on either button saves the type, sets RESULT_OK
 * and finishes, while activityNeeded lets a caller check first whether a type is already stored.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.TorlenoBlueButton;

public abstract class CustomerTypeActivity extends Activity {

	/**
	 * Static and taken from this class, so the tag stays "CustomerTypeActivity" for every
	 * subclass.
	 */
	static final String LOGTAG = CustomerTypeActivity.class.getSimpleName();
	static final int SUBSCRIBE_REQUEST = 1001;
	static final int PASSWORD_REQUEST = 1002;
	/**
	 * These ids must stay distinct within the layout because the BELOW rules look views up by id,
	 * giving the chain 104 header, 106, 103, 101, 105, 102, 100 from top to bottom.
	 */
	static final int VIEW_ID_SUBSCRIBE_ACCESS = 105;
	static final int VIEW_ID_SUBSCRIBE_PREAMBLE = 102;
	static final int VIEW_ID_SUBSCRIBE_BUTTON = 100;
	static final int VIEW_ID_PASSWORD_ACCESS = 106;
	static final int VIEW_ID_PASSWORD_PREAMBLE = 103;
	static final int VIEW_ID_PASSWORD_BUTTON = 101;
	static final int VIEW_ID_LEFT_HEADER = 104;
	static final String ACCESS = "Access";
	static final String RESTORE_ACCESS = "Restore Access";
	static final String MESSAGE_SUBSCRIBE_PREAMBLE = "If you have already created a unique personal User ID and password, "
			+ "you can load this app on multiple devices, and can restore this app in the event it was inadvertently deleted from "
			+ "this or any authorized device.";

	// Micromedex Customer
	static final String MESSAGE_PASSWORD_PREAMBLE = "If your institution subscribes to IBM Micromedex® via the internet, "
			+ "please select Micromedex Customer.";
	/**
	 * Default label, used when getAppNameForType matches none of the four app names below or
	 * returns null.
	 */
	static final String PASSWORD_BUTTON_LABEL = "Micromedex Customer";
	// NeoFax Customer
	static final String NEOFAX_APP_NAME = "NeoFax";
	static final String MESSAGE_PASSWORD_PREAMBLE_FOR_NEOFAX = "If your institution is an IBM Micromedex® NeoFax, select NeoFax Customer.";
	static final String PASSWORD_BUTTON_LABEL_FOR_NEOFAX = "NeoFax Customer";
   // Pediatrics Customer
   static final String PEDIATRICS_APP_NAME = "Pediatrics";
   static final String MESSAGE_PASSWORD_PREAMBLE_FOR_PEDIATRICS = "If your institution is an IBM Micromedex® Pediatrics, select Pediatrics Customer.";
   static final String PASSWORD_BUTTON_LABEL_FOR_PEDIATRICS = "Pediatrics Customer";
   // Interactions Customer
   static final String INTERACTIONS_APP_NAME = "Interactions";
   static final String MESSAGE_PASSWORD_PREAMBLE_FOR_INTERACTIONS = "If your institution subscribes to IBM Micromedex® via the internet, "
         + "select Drug Interactions Customer.";
   static final String PASSWORD_BUTTON_LABEL_FOR_INTERACTIONS = "Drug Interactions Customer";
// IV Compatibility Customer
   static final String IVCOMPATIBILITY_APP_NAME = "IVCompatibility";
   static final String MESSAGE_PASSWORD_PREAMBLE_FOR_IVCOMP = "If your institution is an IBM Micromedex® IV Compatibility customer, select IV Compatibility Customer.";
   static final String PASSWORD_BUTTON_LABEL_FOR_IVCOMP = "IV Compatibility Customer";

	static final String RESTORE_BUTTON_LABEL = "Restore User ID and Password";

	/**
	 * Views built by createUi; they stay null until onCreate has run.
	 */
	RelativeLayout relativeLayout;
	ScrollView scrollView;
	Button subscribeButton;
	TextView subscribePreamble;
	TextView subscribeAccess;
	Button passwordButton;
	TextView passwordPreamble;
	TextView passwordAccess;

	/**
	 * The returned class needs an accessible no-argument constructor and must be assignable to
	 * CustomerTypeDao, because newDao instantiates it reflectively and casts the result.
	 */
	protected abstract Class getDaoFactory();

	protected abstract int getLeftSplashResource();

	protected abstract int getRightSplashResource();

	/**
	 * Compared case-sensitively with equals against the four app-name constants; null or any other
	 * value selects the default preamble and label.
	 */
	protected abstract String getAppNameForType();

	/**
	 * Builds a new DAO on every call and gives it the context before returning it. Reflection
	 * failures are rethrown as RuntimeException with the cause attached, while a class of the
	 * wrong type fails the cast with ClassCastException.
	 */
	CustomerTypeDao newDao(Context context) {
		try {
			CustomerTypeDao result = (CustomerTypeDao) getDaoFactory()
					.newInstance();
			result.setContext(context);
			return result;
		} catch (InstantiationException e) {
			throw new RuntimeException("factory error", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("factory error", e);
		}
	}

	/**
	 * Returns true only when no customer type is stored yet. It uses getDaoFactory and not the
	 * views, so it does not depend on the UI having been built.
	 */
	public boolean activityNeeded(Context context) {
		CustomerTypeDao dao = newDao(context);
        String customerType = dao.fetchCustomerType();
		return customerType == null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logi("onCreate");
		// The Activity lifecycle requires super.onCreate before setContentView, which is given the
		// ScrollView root returned by createUi.
		super.onCreate(savedInstanceState);
		View content = createUi();
		setContentView(content);
	}

	View createUi() {
		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The local variable shadows the field, so this assignment is what makes the layout
		// reachable through the field.
		this.relativeLayout = relativeLayout;

		// Opaque white: alpha 255 and all channels 255.
		relativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

		RelativeLayout.LayoutParams layoutParams;
		// The header is added with VIEW_ID_LEFT_HEADER, and the password "Access" title below
		// anchors to that id, so the two must stay in step.
		LogoHeaderCreator headerCreator = new LogoHeaderCreator();
		headerCreator.addHeader(this, relativeLayout, VIEW_ID_LEFT_HEADER,
				getLeftSplashResource(), getRightSplashResource());

		// "Password" Access
		this.passwordAccess = new AppCompatTextView(this);
		this.passwordAccess.setId(VIEW_ID_PASSWORD_ACCESS);
		this.passwordAccess.setText(ACCESS);
		this.passwordAccess.setTextSize(20);
		this.passwordAccess.setTypeface(Typeface.DEFAULT_BOLD);
		this.passwordAccess.setGravity(Gravity.CENTER);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The top margin is a quarter of the display height, for example 1920 / 4 = 480, which
		// pushes the sections well below the header. The other margins here are fixed values of 20
		// and 10.
		int marginTop = new DeviceUtil().getDisplayHeight(this) / 4;
		layoutParams.setMargins(20, marginTop,
				20, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_LEFT_HEADER);
		relativeLayout.addView(this.passwordAccess, layoutParams);

		// "passwordPreamble" message about password access
		this.passwordPreamble = new AppCompatTextView(this);
		this.passwordPreamble.setId(VIEW_ID_PASSWORD_PREAMBLE);
		// The same four-way name check is repeated for the button label further down, so any new
		// app name must be added to both chains.
		if (getAppNameForType() != null
				&& getAppNameForType().equals(NEOFAX_APP_NAME)) {
			this.passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_NEOFAX);
		} else if (getAppNameForType() != null
            && getAppNameForType().equals(PEDIATRICS_APP_NAME)) {
            this.passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_PEDIATRICS);
        }else if (getAppNameForType() != null
            && getAppNameForType().equals(INTERACTIONS_APP_NAME)) {
            this.passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_INTERACTIONS);
        } else if (getAppNameForType() != null
            && getAppNameForType().equals(IVCOMPATIBILITY_APP_NAME)) {
            this.passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE_FOR_IVCOMP);
        } else {
			this.passwordPreamble.setText(MESSAGE_PASSWORD_PREAMBLE);
		}
		this.passwordPreamble.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams preambleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		preambleParams.setMargins(20,
				10,
				20, 0);
		preambleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		preambleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		preambleParams.addRule(RelativeLayout.BELOW, VIEW_ID_PASSWORD_ACCESS);
		relativeLayout.addView(this.passwordPreamble, preambleParams);

		// "passwordButton" selects the password customer type
		int defaultButtonHeight = (int) new DeviceUtil()
				.convertDeviceIndependentToPhysical(this,
						33.0F);
		this.passwordButton = new TorlenoBlueButton(this);
		if (getAppNameForType() != null
				&& getAppNameForType().equals(NEOFAX_APP_NAME)) {
			this.passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_NEOFAX);
        }else if (getAppNameForType() != null
            && getAppNameForType().equals(PEDIATRICS_APP_NAME)) {
            this.passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_PEDIATRICS);
		}else if (getAppNameForType() != null
            && getAppNameForType().equals(INTERACTIONS_APP_NAME)) {
            this.passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_INTERACTIONS);
		} else if (getAppNameForType() != null
            && getAppNameForType().equals(IVCOMPATIBILITY_APP_NAME)) {
            this.passwordButton.setText(PASSWORD_BUTTON_LABEL_FOR_IVCOMP);
        }else {
			this.passwordButton.setText(PASSWORD_BUTTON_LABEL);
		}
		this.passwordButton.setId(VIEW_ID_PASSWORD_BUTTON);

		this.passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the literal "password" as the customer type.
				selectCustomerType("password");
			}
		});
		RelativeLayout.LayoutParams passwordButtonLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, defaultButtonHeight);
        // The 20 bottom margin plus the restore title's 30 top margin set the gap between the two
        // sections.
        passwordButtonLayout.setMargins(0, 10, 0, 20);
		passwordButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		passwordButtonLayout.addRule(RelativeLayout.BELOW, VIEW_ID_PASSWORD_PREAMBLE);
		relativeLayout.addView(this.passwordButton, passwordButtonLayout);

		// "subscribeAccess" Access
		this.subscribeAccess = new AppCompatTextView(this);
		this.subscribeAccess.setId(VIEW_ID_SUBSCRIBE_ACCESS);
		this.subscribeAccess.setText(RESTORE_ACCESS);
		this.subscribeAccess.setTextSize(20);
		this.subscribeAccess.setTypeface(Typeface.DEFAULT_BOLD);
		this.subscribeAccess.setGravity(Gravity.CENTER);
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 30,
				20, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Anchoring the restore title below the password button is what places the password
		// section first.
		layoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_PASSWORD_BUTTON);
		relativeLayout.addView(this.subscribeAccess, layoutParams);

		// "subscribePreamble" message about restoring access
		this.subscribePreamble = new AppCompatTextView(this);
		this.subscribePreamble.setId(VIEW_ID_SUBSCRIBE_PREAMBLE);
		this.subscribePreamble.setText(MESSAGE_SUBSCRIBE_PREAMBLE);
		this.subscribePreamble.setGravity(Gravity.CENTER);
		preambleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		preambleParams.setMargins(20, 10,
				20, 0);
		preambleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		preambleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		preambleParams.addRule(RelativeLayout.BELOW, VIEW_ID_SUBSCRIBE_ACCESS);
		relativeLayout.addView(this.subscribePreamble, preambleParams);

		// "subscribeButton" selects the subscription customer type
		this.subscribeButton = new TorlenoBlueButton(this);
		this.subscribeButton.setText(RESTORE_BUTTON_LABEL);
		this.subscribeButton.setId(VIEW_ID_SUBSCRIBE_BUTTON);
		this.subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the literal "subscription" as the customer type.
				selectCustomerType("subscription");
			}
		});
		RelativeLayout.LayoutParams subscribeButtonLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, defaultButtonHeight);
		subscribeButtonLayout.setMargins(0, 10, 0, 0);
		subscribeButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		subscribeButtonLayout.addRule(RelativeLayout.BELOW, VIEW_ID_SUBSCRIBE_PREAMBLE);
		relativeLayout.addView(this.subscribeButton, subscribeButtonLayout);

		// The quarter-screen top margin plus the texts can be taller than the screen, so the
		// layout is wrapped in a scroll view.
		this.scrollView = new ScrollView(this);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
		// ScrollView is a FrameLayout and holds one child, which is why FrameLayout parameters are
		// used for the single RelativeLayout.
		this.scrollView.addView(relativeLayout, layout);
		return this.scrollView;
	}

	/**
	 * Persists the chosen value through a fresh DAO and only then sets RESULT_OK and finishes. A
	 * caller that started this activity for a result therefore sees RESULT_OK, and activityNeeded
	 * then returns false as long as the DAO returns the stored value.
	 */
	void selectCustomerType(String value) {
		CustomerTypeDao dao = newDao(this);
			dao.persistCustomerType(value);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The parameter, Menu "menu", is the options menu
		// to which menu items may be added. Return true to
		// display the menu.
		return false;
	}

	/**
	 * Static so it can be called without an instance; it writes at info level under LOGTAG.
	 */
	static void logi(String message) {
		Log.i(LOGTAG, message);
	}


}
