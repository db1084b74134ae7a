package com.torleno.neofax.util;

import android.content.Context;

import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.neofax.db.CachedNeoFaxDaoImpl;
import com.torleno.neofax.db.NeoFaxDaoImpl;

import java.io.IOException;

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

	/**
	 * Once new content is installed, the DAOs' shared handle and cached lists still hold the old
	 * content, so both are dropped.
	 */
	@Override
	public boolean isContentDownload() throws IOException {
		boolean installed = super.isContentDownload();
		if (installed) {
			new NeoFaxDaoImpl() { { closeDB(); } };
			CachedNeoFaxDaoImpl.clearCachedData();
		}
		return installed;
	}
	
}
