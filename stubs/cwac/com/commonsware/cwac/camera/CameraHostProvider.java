/*
 * Stand-in for the CWAC camera library, which no package registry reached here serves: only the
 * members that the Apparatus recorder calls or overrides. See README.md.
 */
package com.commonsware.cwac.camera;

/** An activity that hands its CameraFragment a host when none was set on the fragment. */
public interface CameraHostProvider {
  CameraHost getCameraHost();
}
