package com.torleno.commonandroid.util;

import android.util.Log;

import com.torleno.commonandroid.db.ContentUpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the content service's JSON answers: the metadata of the newest bundle
 * {"contentId", "bundleId", "name", "publishedTimeStamp" (ms), "sizeInBytes"} and the error
 * answer {"errorCode", "errorMessage"}.
 */
public class ContentUpdateServiceMetadataParser {

    /**
     * Throws IOException when the answer is not metadata, e.g. an error answer.
     */
    public ContentUpdateInfo parseMetadata(String json) throws IOException {
        try {
            JSONObject metadata = new JSONObject(json);
            ContentUpdateInfo info = new ContentUpdateInfo();
            info.setContentId(metadata.getString("contentId"));
            info.setBundleId(metadata.getString("bundleId"));
            info.setName(metadata.getString("name"));
            info.setPublishedTimeStamp(metadata.getLong("publishedTimeStamp"));
            info.setSizeInBytes(metadata.getLong("sizeInBytes"));
            return info;
        } catch (JSONException e) {
            throw new IOException("content metadata: " + e.getMessage() + ": " + json, e);
        }
    }

    /**
     * Logs the service's error and returns its message; an answer that is not JSON is returned as
     * it is.
     */
    public String parseForError(String json) {
        try {
            JSONObject error = new JSONObject(json);
            String message = error.optString("errorMessage");
            Log.i(getClass().getSimpleName(),
                "content service error " + error.optString("errorCode") + ": " + message);
            return message;
        } catch (JSONException e) {
            Log.i(getClass().getSimpleName(), "content service answer: " + json);
            return json;
        }
    }
}
