/*
 * Stand-in for the CWAC camera library, which no package registry reached here serves: only the
 * members that the Apparatus recorder calls or overrides. See README.md.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Picks the first camera that faces the way useFrontFacingCamera asks, or camera 0 when there is
 * none. Subclasses supply the rest of CameraHost.
 */
public abstract class SimpleCameraHost implements CameraHost {
  /**
   * The context is ignored in this stub, whereas the CWAC class keeps it for its other callbacks.
   */
  public SimpleCameraHost(Context context) {
  }

  protected boolean useFrontFacingCamera() {
    return false;
  }

  @Override
  public int getCameraId() {
    int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
                                        : Camera.CameraInfo.CAMERA_FACING_BACK;
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
      Camera.getCameraInfo(id, info);
      if (info.facing == facing) {
        return id;
      }
    }
    return 0;
  }
}
