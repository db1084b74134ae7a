package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Runs "$debug ..." text typed into the app. "$debug server N" chooses the content and
 * subscription server (prefs "server_url_key", read by ContentUpdateManager when it is created).
 * Incomplete or unknown commands are only logged, since the text arrives while it is typed.
 */
public class DebugCommandProcessor {

    static final String KEY_SERVER_URL = "server_url_key";

    public void process(Context context, String text) {
        String[] words = text.trim().toLowerCase(Locale.US).split("\\s+");
        if (words.length == 3 && words[0].equals("$debug") && words[1].equals("server")
                && words[2].matches("\\d{1,9}")) {
            int server = Integer.parseInt(words[2]);
            PrefUtil.setValue(context, KEY_SERVER_URL, server);
            Log.i(getClass().getSimpleName(), "server set to " + server);
            return;
        }
        Log.i(getClass().getSimpleName(), "no debug command in: " + text);
    }
}
