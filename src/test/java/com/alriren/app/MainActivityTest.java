/*
 * Starts MainActivity under Robolectric and checks that Cordova built the Apparatus plugin. The
 * static helper lets other tests reach that same plugin instance.
 */
package com.alriren.app;

import static org.junit.Assert.assertTrue;

import info.analytical.apparatus.Apparatus;
import java.lang.reflect.Field;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The plugin that Cordova created from config.xml in the running activity. */
  public static Apparatus apparatus(MainActivity activity) throws Exception {
    // appView is declared on CordovaActivity, not on MainActivity, so getDeclaredField must be
    // asked of the superclass. setAccessible lets a class outside Cordova's package read it.
    Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    return (Apparatus) ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("Apparatus");
  }

  @Test
  public void startsAndCordovaCreatesTheApparatusPlugin() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(apparatus(activity) instanceof Apparatus);
  }
}
