/*
 * Runs RecordActivity under Robolectric with shadowed cameras, display rotation, MediaRecorder and
 * clock, and checks what VideoRecordingFragment does with them. start builds the activity for clip
 * in /sdcard/ at a given rotation. fragment and recorder reach into the fragment and its camera
 * view, and advance moves the clock and runs due main-looper work so the chronometer ticks. The
 * tests cover which camera opens, when the record button shows, the recorder's settings, the stop
 * paths that end with RESULT_OK, and the timer's text and color.
 */
package info.analytical.apparatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.Button;

import com.commonsware.cwac.camera.CameraView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
  /** Plays the device: a back camera, a front camera mounted at 270 and a QUALITY_LOW profile. */
  @Before
  public void device() {
    // Each camera's id is its facing constant, back 0 and front 1, which is what the opened-camera
    // assertion compares with.
    for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
      ShadowCamera.addCameraInfo(facing, info);
    }
    // Only camera 0 gets a profile: 176 by 144 at 15 fps with 3GPP, H263 and AMR_NB. The camera
    // view's layout takes this 176 by 144 size, but the recorder ends with MPEG_4, H264 and AAC,
    // as the first test checks.
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
        30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP,
        MediaRecorder.VideoEncoder.H263, 56000, 15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
  }

  static RecordActivity start(int rotation) {
    // Rotation is set before the activity is built, so the fragment reads it when the camera
    // opens.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
        .putExtra(RecordActivity.FILE_NAME, "clip").putExtra(RecordActivity.DIRECTORY, "/sdcard/");
    RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    // the window manager shows the window, so that the chronometer runs
    ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
    return activity;
  }

  static VideoRecordingFragment fragment(RecordActivity activity) {
    // The tag must match the one RecordActivity adds the fragment under; any other tag gives null.
    return (VideoRecordingFragment) activity.getFragmentManager().findFragmentByTag("video_camera_fragment");
  }

  /** The MediaRecorder that the camera view is recording with. */
  static MediaRecorder recorder(RecordActivity activity) throws Exception {
    // The stub's CameraView sets this field back to null when a recording stops. Callers therefore
    // take it while recording and keep the result, as the first test keeps its shadow.
    Field recorder = CameraView.class.getDeclaredField("recorder");
    recorder.setAccessible(true);
    return (MediaRecorder) recorder.get(fragment(activity).camera_view);
  }

  static void advance(int seconds) {
    // Moving the clock alone does not tick the chronometer; idling runs its due updates.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void recordsFromTheFrontCameraUntilStoppedAndReturnsOk() throws Exception {
    // With the front camera at 270 and rotation 90, the display orientation is (360 - (270 + 90) %
    // 360) % 360 = 0, one of the two orientations that show the button.
    RecordActivity activity = start(Surface.ROTATION_90);
    VideoRecordingFragment fragment = fragment(activity);
    assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    assertEquals(176, fragment.camera_view.getLayoutParams().width);
    assertEquals(144, fragment.camera_view.getLayoutParams().height);
    Button button = fragment.getButton();
    assertEquals(View.VISIBLE, button.getVisibility());
    // Back, pressed and released while not recording, does not finish the activity.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(activity.isFinishing());

    button.performClick();
    ShadowMediaRecorder recording = shadowOf(recorder(activity));
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
    assertEquals("/sdcard/clip", recording.getOutputPath());
    // The recording is limited to 300000 ms, which is five minutes.
    assertEquals(300000, recording.getMaxDuration());
    assertEquals(MediaRecorder.OutputFormat.MPEG_4, recording.getOutputFormat());
    assertEquals(MediaRecorder.VideoEncoder.H264, recording.getVideoEncoder());
    assertEquals(MediaRecorder.AudioEncoder.AAC, recording.getAudioEncoder());
    assertEquals("Stop", button.getText().toString());
    advance(3);
    // Three seconds on the clock read 00:03.
    assertEquals("00:03", fragment.timer.getText().toString());

    button.performClick();
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
    assertEquals("Record", button.getText().toString());
    // After the stop the chronometer no longer moves: three more seconds still read 00:03.
    advance(3);
    assertEquals("00:03", fragment.timer.getText().toString());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void showsTheRecordButtonOnlyAtDisplayOrientation0Or180() {
    // Rotation 0 gives (360 - 270 % 360) % 360 = 90, so the button hides and the portrait hint
    // shows. Rotation 270 gives (270 + 270) % 360 = 180, and 360 - 180 = 180, so the button shows
    // with no hint.
    VideoRecordingFragment portrait = fragment(start(Surface.ROTATION_0)); // orientation 90
    assertEquals(View.GONE, portrait.getButton().getVisibility());
    assertEquals(View.VISIBLE, portrait.getPortraitRotateInstructions().getVisibility());
    assertEquals(View.GONE, portrait.getLandscapeRotateInstructions().getVisibility());

    VideoRecordingFragment upsideDown = fragment(start(Surface.ROTATION_270)); // orientation 180
    assertEquals(View.VISIBLE, upsideDown.getButton().getVisibility());
    assertEquals(View.GONE, upsideDown.getPortraitRotateInstructions().getVisibility());
    assertEquals(View.GONE, upsideDown.getLandscapeRotateInstructions().getVisibility());
  }

  @Test
  public void stopsWhenTheRecorderReachesItsMaxDurationOnly() throws Exception {
    RecordActivity activity = start(Surface.ROTATION_90);
    fragment(activity).getButton().performClick();
    MediaRecorder recorder = recorder(activity);
    MediaRecorder.OnInfoListener listener = shadowOf(recorder).getInfoListener();

    // A full file is ignored, and recording goes on.
    listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

    // Reaching the maximum duration stops the recording as the button does: the recorder is
    // released, the result is RESULT_OK and the activity finishes.
    listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aStartThatFailsCanBeTriedAgainOnceTheCameraOpens() throws Exception {
    ShadowCamera.clearCameraInfo(); // no camera opens
    RecordActivity activity = start(Surface.ROTATION_0);
    // performClick works whatever the button's visibility, so the click below runs even though
    // rotation 0 hides the button.
    VideoRecordingFragment fragment = fragment(activity);
    fragment.getButton().performClick(); // fails, and is only logged

    // Restores both cameras and turns the display to rotation 90, where the front camera's
    // orientation is 0.
    device();
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // Pausing and resuming the fragment reopens the camera through the camera view, so the next
    // click can record.
    fragment.onPause();
    fragment.onResume();
    fragment.getButton().performClick();
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(activity)).getState());
    fragment.getButton().performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void timerTurnsRedFrom0430() {
    RecordActivity activity = start(Surface.ROTATION_90);
    VideoRecordingFragment fragment = fragment(activity);
    // The color before recording, kept to compare with the color after 269 s.
    int white = fragment.timer.getCurrentTextColor();
    fragment.getButton().performClick();
    // 269 s read 04:29 in the starting color; one more second, 04:30, turns the text red.
    advance(269);
    assertEquals("04:29", fragment.timer.getText().toString());
    assertEquals(white, fragment.timer.getCurrentTextColor());
    advance(1);
    assertEquals(Color.RED, fragment.timer.getCurrentTextColor());
  }
}
