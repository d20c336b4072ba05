/*
 * Starts Cordova's web view and loads its launch page; the Apparatus work happens in the plugin
 * Cordova builds.
 */
package com.alriren.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a plain Cordova activity. Cordova reads res/xml/config.xml and creates the
 * Apparatus plugin from its feature entry.
 */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
