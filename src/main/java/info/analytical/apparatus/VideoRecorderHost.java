/*
 * Configures the CWAC camera library for front-camera, video-only recording into directory plus
 * filename. It uses a low-quality MPEG-4/H.264/AAC profile and caps each recording at five
 * minutes. When the recorder reports that the cap has been reached, onInfo calls back into
 * RecordActivity.record, but only while the activity says it is recording. Before the preview
 * starts, the CameraView found by the resource name "camera" is resized to the profile's frame
 * size, scaled up to fit the view's current bounds.
 */
package info.analytical.apparatus;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.SimpleCameraHost;

public class VideoRecorderHost extends SimpleCameraHost
    implements MediaRecorder.OnInfoListener
{
    public static final String TAG = "ApparatusVideoRecorderHost";

    /**
     * A fresh profile is built from QUALITY_LOW on every call, with the format and codecs
     * overridden. The recorder and the preview sizing both use it, so they agree on frame size.
     */
    public static CamcorderProfile getCamcorderProfile()
    {
        CamcorderProfile recorderprofile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        recorderprofile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        recorderprofile.videoCodec = MediaRecorder.VideoEncoder.H264;
        recorderprofile.audioCodec = MediaRecorder.AudioEncoder.AAC;

        return recorderprofile;
    }

    private RecordActivity context;
    private String directory;
    private String filename;

    public VideoRecorderHost(RecordActivity ctxt, String dir, String fn)
    {
        super(ctxt);
        context = ctxt;
        directory = dir;
        filename = fn;
    }


    /**
     * The view id is resolved by name at runtime from the application's package, not through a
     * compiled R constant.
     */
    public CameraView getCameraView()
    {
        String package_name = context.getApplication().getPackageName();
        int camera_component_id = context.getApplication().getResources().getIdentifier("camera", "id", package_name);
        return (CameraView) context.findViewById(camera_component_id);
    }

    @Override
    public void configureRecorderOutput(int cameraId, MediaRecorder recorder)
    {
        // The two strings are joined as they are, so directory has to end with a path separator.
        recorder.setOutputFile(directory + filename);
        // Registers this host so that onInfo receives the max-duration event.
        recorder.setOnInfoListener(this);
    }

    @Override
    public void configureRecorderProfile(int cameraId, MediaRecorder recorder)
    {
        Log.d(TAG, "Start configureRecorderProfile");

        // 300000 ms is five minutes, after which MEDIA_RECORDER_INFO_MAX_DURATION_REACHED is
        // delivered.
        recorder.setMaxDuration(300000);
        recorder.setProfile(getCamcorderProfile());
    }

    @Override
    protected boolean useFrontFacingCamera()
    {
        return(true);
    }

    @Override
    public CameraHost.RecordingHint getRecordingHint()
    {
        return(CameraHost.RecordingHint.VIDEO_ONLY);
    }

    @Override
    public boolean scanSavedImage()
    {
        return(false);
    }


    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        CamcorderProfile recorderprofile = getCamcorderProfile();
        CameraView camera_view = getCameraView();
        ViewGroup.LayoutParams layout_params = camera_view.getLayoutParams();

        // Only the view's layout size changes; the camera parameters are returned untouched.
        int[] scaledsizes = bidirectionalScale(recorderprofile.videoFrameWidth,
                            recorderprofile.videoFrameHeight,
                            camera_view.getWidth(),
                            camera_view.getHeight());
        layout_params.width = scaledsizes[0];
        layout_params.height = scaledsizes[1];

        camera_view.setLayoutParams(layout_params);
        return(parameters);
    }

    @Override
    public void handleException(Exception e) {
        Log.e(TAG, "handleException Called:");
        Log.e(TAG, Log.getStackTraceString(e));
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.d(TAG, "onInfo called:");
        Log.d(TAG, "what: " + what);

        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // Stop record
            if (context.getRecordingState()) {
                View camera_view = getCameraView();
                context.record(camera_view);
            }
        }
    }

    /**
     * Euclid's algorithm, for example (176,144) to (144,32) to (32,16) to (16,0), which gives 16.
     */
    public int greatestCommonFactor(int width, int height)
    {
        return( (height==0 || width==0) ? (height+width) : (greatestCommonFactor(height, width%height)));
    }

    /**
     * Example: min 176x144, max 800x600. gcf is 16 and the steps are 11x9. The first loop stops at
     * 704x576, because another 176 would pass 800. The second loop then adds 11x9 twice, to 726x594.
     */
    public int[] bidirectionalScale(int minwidth, int minheight, int maxwidth, int maxheight)
    {
        //Grows the given size, first in steps of the given size, then in aspect-ratio steps,
        //while it stays within the maximum size.
        //Uses plenty of integer division in generating the results.

        int gcf = greatestCommonFactor(minwidth, minheight);
        int scalewidth = (minwidth/gcf);
        int scaleheight = (minheight/gcf);

        int tempwidth = minwidth;
        int tempheight = minheight;
        // Each pass adds a whole copy of the minimum size, and only when both dimensions still fit
        // after the addition. A minimum larger than the maximum is returned unchanged.
        while((maxwidth>=tempwidth && maxheight>=tempheight) && ((maxwidth>=(tempwidth+minwidth)) && (maxheight>=(tempheight+minheight))) ) {
            tempwidth+=minwidth;
            tempheight+=minheight;
        }

        // The steps are the reduced aspect ratio, so every size produced keeps exactly the minimum
        // size's proportions.
        while((maxwidth>=tempwidth && maxheight>=tempheight) && ((maxwidth>=(tempwidth+scalewidth)) && (maxheight>=(tempheight+scaleheight))) ) {
            tempwidth+=scalewidth;
            tempheight+=scaleheight;
        }
        
        return( new int[]{tempwidth, tempheight});
    }

}
