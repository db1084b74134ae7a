/*
 * Builds the app's information screens as menus of ContentItem rows handed to a
 * NeoFaxNavContentListActivity subclass through setItems or resetListAdapter. The top menu links
 * to the nested help and about screens, to an external policy address and to bundled HTML files.
 * Its last row depends on the stored "new_update_available" flag. AboutActivity combines package
 * version data with content metadata read through a DAO class passed in the launching intent.
 * InfoUpdateContentActivity has no layout: it stores the "update_content" flag and sends the user
 * back to MainActivity.
 */
package com.torleno.neofax;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;

import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.util.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InfoActivity extends NeoFaxNavContentListActivity
{
	/**
	 * Intent extra key whose value AboutActivity casts to a Class of ContentMetadataDao and
	 * instantiates, so whatever starts AboutActivity must put a class object under this key.
	 */
	public static final String DRUGS_DAO_CLASS = "extra.drugs.dao.class";
	private static final String NEW_UPDATE_AVAILABLE = "New content update is available";
	private static final String NO_NEW_UPDATE = "Content is up to date";
	private static final String PRIVACY_POLICY = "Privacy Policy";	
	private static final String PRIVACY_POLICY_URL_LINK = "https://www.ibm.com/privacy/mobile/us/en/index.html";
	
	/**
	 * Builds the five top-level rows. Rows that give an activity class open that screen, while
	 * rows that give only a file name or URL point at that content.
	 */
	protected void initItems()
	{
		List<ContentItem> items = new ArrayList<ContentItem>();
		
		items.add(new ContentItem("Help", null, HelpActivity.class, null, null, null));
		items.add(new ContentItem("About", null, AboutActivity.class, null, null, null));
		items.add(new ContentItem(PRIVACY_POLICY, null, null, null, null, PRIVACY_POLICY_URL_LINK));
		items.add(new ContentItem("Third Party Notices", null, null, "ThirdPartyNoticesAndroid.htm", null, null));
		// The flag is read once, when the list is built. For example, true gives a row that opens
		// InfoUpdateContentActivity, and false or unset gives a status row with no target.
		if ( PrefUtil.getBooleanValue(getBaseContext(), "new_update_available") ){
			items.add(new ContentItem(NEW_UPDATE_AVAILABLE, null, InfoUpdateContentActivity.class, null, null, null));
		}else{
			items.add(new ContentItem(NO_NEW_UPDATE, null, null, null, null, null));
		}
		
		setItems(items);
	}
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		NeoFaxNavContentListActivity.setMoreIconResource(R.drawable.chevron_right);
		// Items are set before super.onCreate, the same order HelpActivity and GeneralHelpActivity
		// use.
		initItems();
		super.onCreate(inSavedInstanceState);
	}
	
	public static class HelpActivity extends NeoFaxNavContentListActivity
	{
		@Override
		protected void onCreate(Bundle inSavedInstanceState)
		{
			List<ContentItem> items = new ArrayList<ContentItem>();
			
			items.add(new ContentItem("General Help", null, GeneralHelpActivity.class, null, null, null));
			items.add(new ContentItem("Frequently Asked Questions", null, null, "FAQ.htm", null, null));
			items.add(new ContentItem("Contact Support", null, null, "Contact Information.htm", null, null));
			items.add(new ContentItem("Updates & Expiration", null, null, "Update Content Help.htm", null, null));
			
			setItems(items);
			super.onCreate(inSavedInstanceState);
		}
	}
	
	public static class GeneralHelpActivity extends NeoFaxNavContentListActivity
	{
		@Override
		protected void onCreate(Bundle inSavedInstanceState)
		{
			List<ContentItem> items = new ArrayList<ContentItem>();
			items.add(new ContentItem("Overview", null, null, "WebHelpMobile/Advanced/Content/Overview.htm", null, null));
			items.add(new ContentItem("Navigating", null, null, "WebHelpMobile/Advanced/Content/Navigating.htm", null, null));
			items.add(new ContentItem("Search by Drug Name", null, null, "WebHelpMobile/Advanced/Content/SearchDrugName.htm", null, null));
			items.add(new ContentItem("Search by Category", null, null, "WebHelpMobile/Advanced/Content/SearchDrugCategory.htm", null, null));
			items.add(new ContentItem("Search for Enteral Formulas", null, null, "WebHelpMobile/Advanced/Content/SearchEnteralFormula.htm", null, null));
			setItems(items);
			super.onCreate(inSavedInstanceState);
		}
	}
	
	public static class AboutActivity extends NeoFaxNavContentListActivity
	{
		private static final String PRIVACY_POLICY = "Privacy Policy";
		
		@Override
		protected void onCreate(Bundle inSavedInstanceState)
		{
			// Unlike the other screens, super runs first and the rows are supplied afterwards
			// through resetListAdapter.
			super.onCreate(inSavedInstanceState);
			
			// These defaults survive a NameNotFoundException, so the version row then reads "
			// (0)".
			String versionName = "";
			int versionCode = 0;
			try
			{
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException exception)
			{
			
			}
			
			// The extra holds a Class object, so the cast is unchecked, and a class of the wrong
			// type fails only when it is used.
			@SuppressWarnings("unchecked")
			Class<ContentMetadataDao> daoClass = (Class<ContentMetadataDao>) getIntent().getExtras().get(InfoActivity.DRUGS_DAO_CLASS);
			ContentMetadataDao metadataDao = null;
			try
			{
				// newInstance needs an accessible no-argument constructor. Both reflection
				// failures are rethrown unchecked, so the screen never continues with a null DAO.
				metadataDao = daoClass.newInstance();
				metadataDao.setContext(this);
			}
			catch (IllegalAccessException exception)
			{
				throw new RuntimeException("dao creation", exception);
			}
			catch (InstantiationException exception)
			{
				throw new RuntimeException("dao creation", exception);
			}
			
			List<ContentItem> items = new ArrayList<ContentItem>();
			
			items.add(new ContentItem("Application Version", versionName + " (" + versionCode + ")", null, null, null, null));
			ContentItem termsItem = new ContentItem("Terms and Conditions", null, null, "Warranty_Disclaimer.htm", null, null);
			items.add(termsItem);
			// Every ",,CURRENT_YEAR,," token in the terms page is replaced by the device clock's
			// four-digit year.
			termsItem.addTokenReplacement(",,CURRENT_YEAR,,", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
			items.add(new ContentItem("Content version", metadataDao.fetchVersion(), null, null, null, null));
			items.add(new ContentItem("Content expiration", metadataDao.fetchExpiration(), null, null, null, null));
			// The generated HTML goes in the fifth argument, where other rows pass a file name in
			// the fourth.
			items.add(new ContentItem("What's new", null, null, null, makeWhatsNew(metadataDao.fetchWhatsNewAdded()), null));

			resetListAdapter(items);
			// bottomTextView is inherited from the base list activity and holds the centred notice
			// below the list.
			bottomTextView.setGravity(Gravity.CENTER);
			
			bottomTextView.setText("IBM Micromedex Neofax Copyright \u00a9 2013, 2022 IBM. \u25cf All rights reserved \u25cf Various trademarks held by their respective owners.");
		}
		
		
		/**
		 * Wraps the DAO's lines in a minimal HTML page and joins them without separators, so each
		 * line must already be markup. For example, ["<p>A</p>", "<p>B</p>"] gives a body of
		 * "<p>A</p><p>B</p>", and an empty list gives an empty body.
		 */
		String makeWhatsNew(List<String> lines)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("<html>");
			builder.append("  <head>");
			builder.append("    <title>What's New</title>");
			builder.append("  </head>");
			builder.append("  <body>");
			
			if (lines.size() > 0)
			{
				for (String line : lines)
				{
					builder.append(line);
				}
			}

			builder.append("  </body>");
			builder.append("</html>");
			
			return builder.toString();
		}

	}
	/**
	 * A pass-through screen that the update row opens: it shows nothing and only starts
	 * MainActivity.
	 */
	public static class InfoUpdateContentActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// send back to main activity with update flag set
			PrefUtil.setValue(getApplicationContext(), "update_content", true);
			// The flag is written before startActivity, so it is already stored when MainActivity
			// is created.
			Intent main = new Intent(this, MainActivity.class);
			// Both flags are set together in one call, so the new MainActivity is launched with
			// the existing task stack cleared.
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(main);
		}
	}
}
