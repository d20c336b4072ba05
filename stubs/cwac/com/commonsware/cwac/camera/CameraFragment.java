/*
 * Stand-in for the CWAC camera library, which no package registry reached here serves: only the
 * members that the Apparatus recorder calls or overrides. See README.md.
 */
package com.commonsware.cwac.camera;

import android.app.Fragment;

/**
 * Hands its lifecycle and the recording calls to its CameraView. Without a host of its own it
 * takes its activity's, which must then be a CameraHostProvider.
 */
public class CameraFragment extends Fragment {
  private CameraView cameraView;
  private CameraHost host;

  public void setHost(CameraHost host) {
    this.host = host;
  }

  public void setCameraView(CameraView cameraView) {
    this.cameraView = cameraView;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (host == null) {
      host = ((CameraHostProvider) getActivity()).getCameraHost();
    }
    cameraView.setHost(host);
    cameraView.onResume();
  }

  @Override
  public void onPause() {
    cameraView.onPause();
    super.onPause();
  }

  public void record() throws Exception {
    cameraView.record();
  }

  public void stopRecording() throws Exception {
    cameraView.stopRecording();
  }

  public int getDisplayOrientation() {
    return cameraView.getDisplayOrientation();
  }
}
