package com.torleno.neofax;

import com.torleno.commonandroid.activity.NavContentListActivity;

/**
 * The app's list screen (info, help, about, subscription). Everything, ContentItem included,
 * comes from NavContentListActivity; the app's screens extend this class so that they share one
 * base of their own.
 */
public class NeoFaxNavContentListActivity extends NavContentListActivity
{
}
