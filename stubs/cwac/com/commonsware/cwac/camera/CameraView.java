/*
 * Stand-in for the CWAC camera library, which no package registry reached here serves: only the
 * members that the Apparatus recorder calls or overrides, over android.hardware.Camera and
 * MediaRecorder. See README.md.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Opens the host's camera while resumed and previews on this surface; records from it with a
 * MediaRecorder that the host configures. Camera errors go to the host's handleException.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
  private CameraHost host;
  private Camera camera;
  private int cameraId;
  private final Camera.CameraInfo info = new Camera.CameraInfo();
  private MediaRecorder recorder;
  private boolean hasSurface = false;

  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  public void setHost(CameraHost host) {
    this.host = host;
  }

  public void onResume() {
    try {
      cameraId = host.getCameraId();
      Camera.getCameraInfo(cameraId, info);
      camera = Camera.open(cameraId);
      Camera.Parameters parameters = host.adjustPreviewParameters(camera.getParameters());
      parameters.setRecordingHint(host.getRecordingHint() == CameraHost.RecordingHint.VIDEO_ONLY);
      camera.setParameters(parameters);
      camera.setDisplayOrientation(getDisplayOrientation());
      if (hasSurface) {
        startPreview(getHolder());
      }
    } catch (Exception e) {
      host.handleException(e);
    }
  }

  /** Stops a recording still running, then releases the camera. */
  public void onPause() {
    try {
      if (recorder != null) {
        stopRecording();
      }
    } catch (Exception e) {
      host.handleException(e);
    }
    if (camera != null) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    hasSurface = true;
    if (camera != null) {
      startPreview(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }

  private void startPreview(SurfaceHolder holder) {
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (Exception e) {
      host.handleException(e);
    }
  }

  /** Sources first, then the host's profile and output, as MediaRecorder requires. */
  public void record() throws Exception {
    recorder = new MediaRecorder();
    camera.unlock();
    recorder.setCamera(camera);
    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    host.configureRecorderProfile(cameraId, recorder);
    host.configureRecorderOutput(cameraId, recorder);
    recorder.setPreviewDisplay(getHolder().getSurface());
    recorder.prepare();
    recorder.start();
  }

  public void stopRecording() throws Exception {
    MediaRecorder stopping = recorder;
    recorder = null;
    try {
      stopping.stop();
    } finally {
      stopping.release();
      camera.reconnect();
    }
  }

  /**
   * The rotation that makes the preview upright, from the display's rotation and the camera's
   * mounting (read when the camera opens), as Camera.setDisplayOrientation's documentation gives
   * it.
   */
  public int getDisplayOrientation() {
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // the front camera's preview is mirrored
      return (360 - (info.orientation + degrees) % 360) % 360;
    }
    return (info.orientation - degrees + 360) % 360;
  }
}
