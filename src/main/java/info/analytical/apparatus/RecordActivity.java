/*
 * Full-screen recording screen that the plugin launches for a result. It reads the target file
 * name and directory from its start intent, puts a video fragment in the container view, and gives
 * that fragment a camera host built from the same name and directory. The record method toggles
 * between starting and stopping; stopping reports RESULT_OK and closes the screen, which is what
 * the plugin waits for before queueing the upload.
 */
package info.analytical.apparatus;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.commonsware.cwac.camera.CameraHostProvider;
import com.commonsware.cwac.camera.SimpleCameraHost;

public class RecordActivity extends Activity implements CameraHostProvider {
  public static final String TAG = "ApparatusRecordActivity";
  public static final String RECORD_VIDEO = "info.analytical.apparatus.record_video";
  public static final String FILE_NAME = "info.analytical.apparatus.video.filename";
  public static final String DIRECTORY = "info.analytical.apparatus.video.directory";

  /**
   * Filename and directory come from the start intent and go into every camera host this activity
   * creates.
   */
  private String filename;
  private String directory;
  private VideoRecordingFragment current = null;
  private boolean recording_state = false;


  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    filename = getIntent().getStringExtra(FILE_NAME);
    directory = getIntent().getStringExtra(DIRECTORY);
    Log.d(TAG, "Filename is: "+filename);
    Log.d(TAG, "Directory is: "+directory);

    String package_name = getApplication().getPackageName();
    // Layout and view ids are looked up by name in the application's package at runtime.
    int layoutid = getApplication().getResources().getIdentifier("apparatus_activity_main", "layout", package_name);
    int containerid = getApplication().getResources().getIdentifier("container", "id", package_name);
    // Must come before setContentView; Android rejects a window feature requested after the
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(layoutid);

    current = new VideoRecordingFragment();
    this.getFragmentManager().beginTransaction().replace(containerid, current,
                                                   "video_camera_fragment")
                           .commit();
    // Each getCameraHost call builds a new host from the intent's directory and filename.
    SimpleCameraHost host = getCameraHost();
    current.setHost(host);
  }

  public boolean getRecordingState() {
    return recording_state;
  }

  public void setRecordingState(boolean state) {
    this.recording_state = state;
  }

  @Override
  public SimpleCameraHost getCameraHost() {
    return(new VideoRecorderHost(this,this.directory, this.filename));
  }

  @Override
  public void onBackPressed() {
    // Back is ignored; the activity finishes when recording is stopped.
  }

  /**
   * The button toggles. The first tap starts recording and the timer; the second stops them,
   * reports RESULT_OK and finishes. Exceptions are only logged; a start that throws leaves the
   * state at not recording, so the next tap tries to start again.
   */
  public void record(View v) {
    try {
    if(recording_state==false) {
      Log.d(TAG, "Start recording");
      Log.d(TAG, "CameraFragment displayOrientation :" + current.getDisplayOrientation());
      current.record();
      recording_state=true;
      // The timer's base is set to now, so it counts the length of this recording.
      current.timer.setBase(SystemClock.elapsedRealtime());
      current.timer.start();
      current.getButton().setText("Stop");
    }
    else {
      // The state is cleared before stopping; if stopRecording throws, no result is set, the
      // activity stays open, and the next tap starts a new recording.
      recording_state=false;
      Log.d(TAG, "Stop recording");
      current.timer.stop();
      current.stopRecording();
      current.getButton().setText("Record");

      // RESULT_OK is what Apparatus.onActivityResult requires before resolving the callback and
      // queueing the file.
      setResult(RESULT_OK);
      this.finish();
    }
    } catch(Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }
}
