package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;

/**
 * Shows the layout passed as the "extra.splash" int extra for a short while, then finishes with
 * RESULT_OK. The caller starts it for a result and goes on from onActivityResult.
 */
public class SplashActivity extends Activity {
    public static final String EXTRA_SPLASH = "extra.splash";
    static final long SPLASH_DELAY_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        // The extra is a layout resource id; without it, setContentView(0) throws.
        setContentView(getIntent().getIntExtra(EXTRA_SPLASH, 0));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, SPLASH_DELAY_MS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
}
