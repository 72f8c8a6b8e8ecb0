/*
 * Starts MainActivity under Robolectric and checks three things: the launch page is loaded, that
 * page exists among the www assets, and the plugin manager provides a CodeFlash instance.
 */
package com.brivelor.helvar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivelor.cordova.plugins.codeflash.CodeFlash;

import java.util.Arrays;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheLaunchPageWithCodeFlash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // CordovaActivity gives its web view the id 100.
        SystemWebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // The URL check alone would pass even if the file were absent, so this confirms the asset
        // is actually packaged.
        assertTrue(Arrays.asList(activity.getAssets().list("www")).contains("index.html"));
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("CodeFlash") instanceof CodeFlash);
    }
}
