package com.torleno.neofax;

import android.os.Bundle;

import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDetails;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the stored subscription: User ID, start and end date, and whether it is still active.
 * Reached only by subscription customers, who have a stored subscription.
 */
public abstract class NeoFaxSubscriptionInfoActivity extends NeoFaxNavContentListActivity
{
	protected abstract SubscriptionDao getDao();
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		SubscriptionDetails details = getDao().fetchSubscription();
		
		List<ContentItem> items = new ArrayList<ContentItem>();
		items.add(new ContentItem("User ID", details.getUsername(), null, null, null, null));
		items.add(new ContentItem("Start Date", formatDate(details.getStartDate()), null, null, null, null));
		items.add(new ContentItem("End Date", formatDate(details.getEndDate()), null, null, null, null));
		items.add(new ContentItem("Status", details.calcIsActive() ? "Active" : "Expired", null, null, null, null));
		
		setItems(items);
		// Items must be set before super.onCreate, which builds the list from them.
		super.onCreate(inSavedInstanceState);
	}
	
	/**
	 * A date that was never stored gives null, so its row shows the label alone.
	 */
	String formatDate(Date date)
	{
		if (date == null)
		{
			return null;
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}
}
