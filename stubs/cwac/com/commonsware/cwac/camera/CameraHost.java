/*
 * Stand-in for the CWAC camera library, which no package registry reached here serves: only the
 * members that the Apparatus recorder calls or overrides, over android.hardware.Camera and
 * MediaRecorder. See README.md.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;

/**
 * What a CameraView asks of its owner: which camera to open, how to set it up, and how to
 * configure a recording.
 */
public interface CameraHost {
  /** Passed to Camera.Parameters.setRecordingHint: VIDEO_ONLY sets it. */
  enum RecordingHint { VIDEO_ONLY }

  int getCameraId();

  Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

  RecordingHint getRecordingHint();

  /** Called after the audio and video sources are set: sets the profile and its limits. */
  void configureRecorderProfile(int cameraId, MediaRecorder recorder);

  /** Called after configureRecorderProfile: sets the output file and listeners. */
  void configureRecorderOutput(int cameraId, MediaRecorder recorder);

  void handleException(Exception e);

  boolean scanSavedImage();
}
