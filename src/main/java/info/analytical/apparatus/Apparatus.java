/*
 * Cordova plugin that records a video through RecordActivity and hands the finished file to
 * ApparatusService for upload. A "capture" call checks the file name, stores it with the key,
 * type, format and create URL in fields, and launches the recorder. If the service isn't bound
 * yet, the launch waits until the connection reports it. When the recorder returns RESULT_OK, the
 * JavaScript callback is resolved and the stored values are passed to queueUpload. Pause, resume
 * and destroy tell the service whether it may stop once its queue is empty.
 */
package info.analytical.apparatus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Apparatus extends CordovaPlugin {
  public static final String TAG = "Apparatus";
  /**
   * Callback of the pending capture; it is cleared once OK is sent, so each capture is resolved at
   * most once.
   */
  private CallbackContext callback;
  static final int REQUEST_VIDEO_CAPTURE = 2;
  /**
   * Names the recorded file under /sdcard/ and also keys the service's queue entry.
   */
  private String authTokenForVideoBeingCaptured = "default bogus";
  /**
   * Per-capture upload settings from execute's args 2 to 5; a second capture before the first
   * returns replaces them, and onActivityResult queues whatever is current.
   */
  private String fileType = "video";
  private String fileFormat = "mp4";
  private String encryptionKey = "";
  private String createURL = "";
  private int fake_auth_id = 0;
  /**
   * Set when a capture must wait for the service connection; the connection dispatches the capture
   * and clears it.
   */
  private boolean dispatch_video_capture_intent_on_service_bind = false;
  /**
   * True from launching the recorder until its result arrives; while set, onPause and onDestroy
   * don't let the service sleep, because opening the recorder pauses this activity.
   */
  private boolean waiting_for_capture_callback = false;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.v(TAG,"onActivityResult waiting_for_capture_callback:"+waiting_for_capture_callback+" resultCode:"+resultCode);
    Log.v(TAG,"onActivityResult waiting_for_capture_callback request code: "+requestCode);
    Log.v(TAG,"expected result code: "+Activity.RESULT_OK);
    // Only a successful capture resolves the callback; the flag below is cleared either way.
    if( waiting_for_capture_callback && callback != null && resultCode == Activity.RESULT_OK ) {
      callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
      callback = null;
    }
    waiting_for_capture_callback = false;

    // The file is looked for at the path RecordActivity was given: the /sdcard/ directory plus the
    // token.
    if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
      String token = authTokenForVideoBeingCaptured;
      String filepath = "/sdcard/"+token;
      File f = new File(filepath);
      if(!f.exists()) {
        Log.e(TAG, "file:"+filepath+" doesn't exist!");
      } else if(serviceInterface == null) {
        Log.v(TAG,"onActivityResult serviceInterface is null!");
      } else {
        Log.v(TAG,"onActivityResult calling serviceInterface.queueUpload(" + filepath + ")");
        // the auth token also names the captured file.
        serviceInterface.queueUpload(token, fileType, fileFormat, encryptionKey, createURL);
      }
    }
  }

  /**
   * Queries the content resolver for the DATA column of the URI and returns the first row's value;
   * the cursor is closed in finally even when the lookup throws.
   */
  private String getRealPathFromURI(Uri contentUri) {
    Activity context = cordova.getActivity();
    Cursor cursor = null;
    try {
      String[] proj = { MediaStore.Images.Media.DATA };
      cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext tempCallback) throws JSONException {
    boolean handled = true;

    if(action.equalsIgnoreCase("go")) {
      startService(null);
    } else if (action.equalsIgnoreCase("upload")) {
      // accepted, but nothing to do here; uploads are queued after a capture.
    } else if(action.equalsIgnoreCase("capture")) {
      String token = args.getString(0);
      // A rejected name answers with an error but still returns true, since the action itself was
      // recognised.
      if (!isInsideDirectory("/sdcard/", token)) {
        tempCallback.error("Invalid file name");
        return true;
      }
      fake_auth_id++;
      authTokenForVideoBeingCaptured = token;
      encryptionKey = args.getString(1);
      fileType = args.getString(2);
      fileFormat = args.getString(3);
      createURL = args.getString(4);
      // The callback is stored after dispatching; the recorder's result comes later through
      // onActivityResult, so it is in place by then.
      dispatchVideoCaptureIntent();
      callback = tempCallback;
    } else {
      // Unrecognised actions return false to Cordova.
      handled = false;
    }

    return handled;
  }

  /**
   * Both paths are made canonical, so ".." and symlinks are resolved before comparing. Example:
   * "clip.mp4" gives "/sdcard/clip.mp4", which starts with "/sdcard/" and passes; "../data/x"
   * resolves outside and fails. An empty name resolves to the directory itself, which lacks the
   * trailing separator and fails.
   */
  private static boolean isInsideDirectory(String directory, String name) {
    try {
      String base = new File(directory).getCanonicalPath();
      String target = new File(directory, name).getCanonicalPath();
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
    // While a capture is pending, the pause comes from the recorder opening, so the service is
    // kept awake.
    if( !waiting_for_capture_callback && serviceInterface != null ) {
      serviceInterface.okToSleep();
    }
  }
  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
    // Coming back keeps the service running even after its queue drains.
    if( serviceInterface != null ) {
      serviceInterface.dontSleep();
    }
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    if( !waiting_for_capture_callback && serviceInterface != null ) {
      serviceInterface.okToSleep();
    }
    // The service was started as well as bound, so it goes on with its queue after this.
    if( serviceInterface != null ) {
      cordova.getActivity().unbindService(connection);
    }
  }

  private void dispatchVideoCaptureIntent() {
    waiting_for_capture_callback = true;
    if( serviceInterface == null ) {
      startService(null);
      /* The service interface isn't bound yet when startService returns,
       * so set a flag and call this method again from the connection once
       * the service is bound.
       */
      dispatch_video_capture_intent_on_service_bind = true;
      return;
    }
    Activity context = cordova.getActivity();
    Intent intent = new Intent(context, RecordActivity.class);
    // Routes the recorder's result to this plugin's onActivityResult.
    cordova.setActivityResultCallback(this);
    intent.putExtra(RecordActivity.FILE_NAME, authTokenForVideoBeingCaptured );
    intent.putExtra(RecordActivity.DIRECTORY, "/sdcard/");
    // The request code is the one onActivityResult checks before queueing the upload.
    context.startActivityForResult(intent,REQUEST_VIDEO_CAPTURE);
  }

  private ApparatusService.ASBinder serviceBinder = null;
  private ApparatusService serviceInterface = null;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is local to this process, so the service instance is taken directly from it.
      serviceBinder = (ApparatusService.ASBinder) service;
      serviceInterface = serviceBinder.getService();
      if( dispatch_video_capture_intent_on_service_bind ) {
        // serviceInterface is set now, so this call launches the recorder instead of starting the
        // service again.
        dispatchVideoCaptureIntent();
        dispatch_video_capture_intent_on_service_bind = false;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBinder = null;
      serviceInterface = null;
    }
  };

  private void startService(Bundle args) {
    Activity context = this.cordova.getActivity();
    Intent intent = new Intent(context, ApparatusService.class);

    // Only when not yet bound; a connected plugin skips starting and binding again.
    if (serviceInterface == null) {
      if (args != null) {
        // pass parameters to the intent/service/application
        intent.putExtras(args);
      }
      // start the service first so it keeps running on its own, then bind to it.
      context.startService(intent);
      // Nothing happens when already bound. Starting the service before binding keeps it alive
      // after the plugin unbinds.
      context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Unbinds first if bound, then stops the service so it does not go on running.
   */
  private void stopService() {
    Activity context = this.cordova.getActivity();
    Intent intent = new Intent(context, ApparatusService.class);

    //unbind so it doesn't continue running.
    if( serviceInterface != null ) {
      context.unbindService(connection);
    }
    context.stopService(intent);
  }

}
