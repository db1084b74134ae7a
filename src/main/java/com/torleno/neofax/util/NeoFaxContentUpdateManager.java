package com.torleno.neofax.util;

import android.content.Context;

import com.torleno.commonandroid.util.ContentUpdateManager;

/**
 * Supplies the fixed metadata content set id and version that ContentUpdateManager asks its
 * subclasses for when checking content updates.
 */
public class NeoFaxContentUpdateManager extends ContentUpdateManager {
	private static final String META_DATA_CONTENT_SET_ID = "1215";
	private static final String META_DATA_VERSION = "1";
	
    public NeoFaxContentUpdateManager(Context context) {
        super(context);
    }

    @Override
	public String getMetadataContentSetId() {
		return META_DATA_CONTENT_SET_ID;
	}

	@Override
	public String getMetadataVersion() {
		return META_DATA_VERSION;
	}

	
}
