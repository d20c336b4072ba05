/*
 * A CameraFragment that inflates the "apparatus_camera" layout, with every resource resolved by
 * name from the app's package at runtime. It hands the CameraView to the base class and keeps the
 * layout and the chronometer in fields. onCreateView must run first, because the view getters and
 * getIdentifier rely on the content and package_name it sets. On resume, the record button is
 * shown only at display orientations 0 or 180; otherwise the portrait rotate instructions are
 * shown instead. Each chronometer tick checks the elapsed time and turns the timer red once it
 * reaches 4:30.
 */
package info.analytical.apparatus;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoRecordingFragment extends CameraFragment implements Chronometer.OnChronometerTickListener {
    public static final String TAG = "ApparatusVideoRecordingFragment";

    public String package_name;
    public int camera_layout_id;
    public int camera_component_id;
    public CameraView camera_view;
    public Chronometer timer;
    public View content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields are reused by getIdentifier and by the button and instruction getters
        // below.
        package_name = getActivity().getApplication().getPackageName();
        camera_layout_id = getActivity().getApplication().getResources().getIdentifier("apparatus_camera", "layout", package_name);
        Log.d(TAG, "camera_layout_id: " + camera_layout_id);
        content = inflater.inflate(camera_layout_id, container, false);

        // Put the CameraView into the view so we can use it
        camera_component_id = getActivity().getApplication().getResources().getIdentifier("camera", "id", package_name);
        Log.d(TAG, "camera_component_id: " + camera_component_id);
        camera_view = (CameraView) content.findViewById(camera_component_id);

        int timerid = getActivity().getApplication().getResources().getIdentifier("video_timer", "id", package_name);
        timer = (Chronometer) (content.findViewById(timerid));

        timer.setOnChronometerTickListener(this);

        ViewGroup.LayoutParams params = camera_view.getLayoutParams();
        Log.d(TAG, "Layout width: " + params.width);
        Log.d(TAG, "Layout height: " + params.height);

        // Gives the found view to CameraFragment, which drives the preview through it.
        this.setCameraView(camera_view);
        return content;
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists.
     */
    public int getIdentifier(String asset, String type) {
        return getActivity().getApplication().getResources().getIdentifier(asset, type, package_name);
    }

    public Button getButton() {
        return (Button) content.findViewById(getIdentifier("record_button", "id"));
    }

    public TextView getPortraitRotateInstructions() {
        return (TextView) content.findViewById(getIdentifier("portrait_rotate_instructions", "id"));
    }

    public TextView getLandscapeRotateInstructions() {
        return (TextView) content.findViewById(getIdentifier("landscape_rotate_instructions", "id"));
    }

    @Override
    public void onResume() {
        super.onResume();

        int orientation = getDisplayOrientation();
        // The landscape instructions stay hidden in both branches; only the button and the
        // portrait instructions swap visibility.
        if (orientation == 0 || orientation == 180) {
            getButton().setVisibility(View.VISIBLE);
            getPortraitRotateInstructions().setVisibility(View.GONE);
            getLandscapeRotateInstructions().setVisibility(View.GONE);
        }
        else {
            getButton().setVisibility(View.GONE);
            getPortraitRotateInstructions().setVisibility(View.VISIBLE);
            getLandscapeRotateInstructions().setVisibility(View.GONE);
        }

        Log.d(TAG, "On resume CameraFragment displayOrientation :" + getDisplayOrientation());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "Ran onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Ran onDestroy");
    }

    @Override
    public void onChronometerTick(Chronometer chron) {
        Log.d(TAG, "Timer text: " + chron.getText());

        SimpleDateFormat sd = new SimpleDateFormat("mm:ss");
        try {

          // Both strings are parsed with the same formatter, so subtracting the "00:00" time
          // cancels any time-zone offset. For example, "04:30" gives 270000 ms.
          Date date = sd.parse(chron.getText().toString());
          Date base = sd.parse("00:00");

          long duration = date.getTime() - base.getTime();

          // 270000 ms is 4:30, thirty seconds before the 300000 ms cap that VideoRecorderHost sets
          // on the recorder. Nothing here turns the colour back.
          if (duration >= 270000) {
            Log.d(TAG, "Setting Color as duration is " + duration);
            timer.setTextColor(Color.parseColor("#ff0000"));
          }

        } catch (Exception ex) {
          // timer text that can't be parsed is ignored
        }
    }
}
