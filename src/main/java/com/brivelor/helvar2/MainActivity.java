package com.brivelor.helvar2;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * MainActivity is the main and only activity.
 */
public class MainActivity extends CordovaActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This loads config.xml and sets launchUrl, so it must run first.
        super.onCreate(savedInstanceState);
        // Load the url.
        loadUrl(launchUrl);
    }
}
