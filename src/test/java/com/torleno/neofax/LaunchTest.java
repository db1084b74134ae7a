/*
 * Checks that a first launch without content starts MainActivity, then SplashActivity, then the
 * content download screen, in that order, and stays on the download screen.
 */
package com.torleno.neofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torleno.commonandroid.activity.ContentDownloadActivity;

import org.junit.Test;

import java.util.Arrays;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchWithoutContentGoesThroughSplashToContentDownload() {
        app.launch();

        assertEquals(Arrays.asList("MainActivity", "SplashActivity", "ContentDownloadActivity"), app.history);
        assertTrue(app.top() instanceof ContentDownloadActivity);
    }
}
