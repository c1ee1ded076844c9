/*
 * Settings screen for the motion trigger: it loads stored values from the "MotionDetectPref"
 * preferences, shows them on three tabs of seek bars, toggles and radio groups, and writes every
 * change straight back with commit(). The cameraOn field mirrors the stored on/off state. Toggling
 * it starts or stops MotionTriggerService, and most other setting changes stop and restart that
 * service, but only while cameraOn is true. Seek bar positions start at 0 while stored values
 * start at 1, so each read subtracts one and each write adds one. Listeners are attached only
 * after the stored values are put into the widgets.
 */
package systems.lannozo.cameramotiontrigger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends Activity {
    /**
     * Log tag used for the debug messages written by the listeners below.
     */
    private final static String TAG = "MotionDetectionActivity";

    //TEXTVIEWS
    TextView previewSize;
    TextView CountThresholdText;
    TextView DifThresholdText;
    TextView NoMotionDetect;
    TextView MotionDetect;

    //VARIABLES
    int previewSizeInt;
    /**
     * Stored seek bar values, each 1 or more; only previewSizeInt is updated again after onCreate.
     */
    int NoMotionInt;
    int MotionInt;
    int CntThreshInt;
    int DifThreshInt;
    int FilterInt;
    /**
     * Read by every settings listener to decide whether the service must be restarted.
     */
    boolean cameraOn;
    boolean chooseCameraBool;
    boolean wakeOnTriggerBool;

    //OTHER ITEMS
    SharedPreferences pref;
    /**
     * One editor is shared by all listeners; each change is committed on its own.
     */
    SharedPreferences.Editor editor;
    ToggleButton activateMotion;
    ToggleButton wakeOnTrigger;

    //SEEKBARS
    private SeekBar PreviewSizeSB;
    private SeekBar CountThresholdSB;
    private SeekBar DifThresholdSB;
    private SeekBar NoMotionSB;
    private SeekBar MotionSB;

    //RADIOGROUPS
    RadioGroup chooseCamera;
    RadioGroup chooseFilter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TabHost tabs=findViewById(R.id.tabHost);
        // A TabHost found by id must be set up before tabs can be added; each spec pairs a tag and
        // label with one scroll view.
        tabs.setup();
        TabHost.TabSpec spec=tabs.newTabSpec("tag1");
        spec.setContent(R.id.scrollView);
        spec.setIndicator("Settings");
        tabs.addTab(spec);
        spec=tabs.newTabSpec("tag2");
        spec.setContent(R.id.scrollView2);
        spec.setIndicator("Advanced");
        tabs.addTab(spec);
        spec=tabs.newTabSpec("tag3");
        spec.setContent(R.id.scrollView3);
        spec.setIndicator("Triggers");
        tabs.addTab(spec);

        //SHARED PREFERENCES
        pref = getApplicationContext().getSharedPreferences("MotionDetectPref", MODE_PRIVATE);
        // The defaults passed to each getter apply only when that key has never been stored.
        editor = pref.edit();
        previewSizeInt = pref.getInt("preview_size", 1);
        NoMotionInt = pref.getInt("no_motion", 8);
        MotionInt = pref.getInt("motion", 1);
        CntThreshInt = pref.getInt("cnt_thresh", 3);
        DifThreshInt = pref.getInt("dif_thresh", 3);
        FilterInt = pref.getInt("filter", 1);
        cameraOn = pref.getBoolean("camera_on", false);
        chooseCameraBool = pref.getBoolean("front_camera", true);
        wakeOnTriggerBool = pref.getBoolean("wake_on_trigger", true);

        //UI ELEMENTS
        activateMotion = findViewById(R.id.ActivateDetector);
        wakeOnTrigger = findViewById(R.id.WakeOnTrigger);
        PreviewSizeSB = findViewById(R.id.PreviewSizeSB);
        NoMotionSB = findViewById(R.id.NoMotionSB);
        MotionSB = findViewById(R.id.MotionSB);
        CountThresholdSB = findViewById(R.id.CountThresholdSB);
        DifThresholdSB = findViewById(R.id.DifThresholdSB);
        previewSize = findViewById(R.id.PreviewSizeText);
        CountThresholdText = findViewById(R.id.CountThresholdText);
        DifThresholdText = findViewById(R.id.DifThresholdText);
        NoMotionDetect = findViewById(R.id.NoMotionDetect);
        MotionDetect = findViewById(R.id.MotionDetect);
        chooseCamera = findViewById(R.id.chooseCamera);
        chooseFilter = findViewById(R.id.chooseFilter);
        RadioButton rb;
        // Setting the check here happens before the group listener is attached, so restoring it
        // neither saves nor restarts anything.
        if (chooseCameraBool == true){
            rb = findViewById(R.id.frontCamera);
        } else {
            rb = findViewById(R.id.rearCamera);
        }
        rb.setChecked(true);
        RadioButton rbf = null;
        // Filter 1 selects the RGB button and 2 selects the luma button, matching the values the
        // filter listener stores.
        switch (FilterInt){
            case 1:
                rbf = findViewById(R.id.rgbFilter);
                break;
            case 2:
                rbf = findViewById(R.id.lumaFilter);
                break;
        }
        rbf.setChecked(true);
        // Stored values are one-based, so a stored 8 for no_motion puts its seek bar at position
        // 7; listeners are not yet attached, so these calls write nothing back.
        PreviewSizeSB.setProgress(previewSizeInt - 1);
        previewSize.setText("" + previewSizeInt);
        NoMotionSB.setProgress(NoMotionInt - 1);
        NoMotionDetect.setText("" + NoMotionInt);
        MotionSB.setProgress(MotionInt - 1);
        MotionDetect.setText("" + MotionInt);
        CountThresholdSB.setProgress(CntThreshInt - 1);
        CountThresholdText.setText("" + CntThreshInt);
        DifThresholdSB.setProgress(DifThreshInt - 1);
        DifThresholdText.setText("" + DifThreshInt);
        activateMotion.setChecked(cameraOn);
        wakeOnTrigger.setChecked(wakeOnTriggerBool);


        //LISTENERS FOR SEEKBARS
        MotionSB.setOnSeekBarChangeListener(new SBCL("motion", MotionDetect));
        NoMotionSB.setOnSeekBarChangeListener(new SBCL("no_motion", NoMotionDetect));
        CountThresholdSB.setOnSeekBarChangeListener(new SBCL("cnt_thresh", CountThresholdText));
        DifThresholdSB.setOnSeekBarChangeListener(new SBCL("dif_thresh", DifThresholdText));

        //ACTIVATE MOTION DETECTOR
        activateMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeping the flag in memory lets the other listeners know whether a restart is
                // needed.
                cameraOn = activateMotion.isChecked();//set camera on value in memory
                editor.putBoolean("camera_on", activateMotion.isChecked());
                // commit() writes synchronously, so the stored flag is up to date before the
                // service is started or stopped.
                editor.commit();
                if (activateMotion.isChecked() == true) {//run camera service
                    startService(new Intent(getApplication(), MotionTriggerService.class));
                } else {//stop camera service
                    stopService(new Intent(getApplication(), MotionTriggerService.class));
                }
            }
        });
        //ACTIVATE WAKE ON TRIGGER
        wakeOnTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wakeOnTriggerBool = wakeOnTrigger.isChecked();
                editor.putBoolean("wake_on_trigger", wakeOnTrigger.isChecked());
                editor.commit();
                // Stopping and then starting applies the change only when detection is on; an off
                // detector is not started by this toggle.
                if (cameraOn == true) {//restart camera service
                    stopService(new Intent(getApplication(), MotionTriggerService.class));
                    startService(new Intent(getApplication(), MotionTriggerService.class));
                }
            }
        });

        //SEEKBAR LISTENERS FOR SAVING AND STARTING/RESTARTING SERVICE
        PreviewSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Unlike SBCL, this listener also updates previewSizeInt, and its stored value is kept
            // by the last progress change.
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Position 0 becomes size 1, and position 4 becomes size 5.
                progress = progresValue + 1;
                previewSizeInt = progress;
                editor.putInt("preview_size", previewSizeInt);
                // This runs on every step while dragging, so each intermediate value is committed
                // too.
                editor.commit();
                previewSize.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarting only when the drag ends avoids restarting the service once per
                // progress step.
                if (cameraOn == true) {//restart camera service
                    stopService(new Intent(getApplication(), MotionTriggerService.class));
                    startService(new Intent(getApplication(), MotionTriggerService.class));
                }
                Log.d(TAG, "Stop Tracking Touch");
            }
        });
        //CAMERA SELECTOR RADIOBUTTONS
        chooseCamera.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "Radio Button Clicked");
                // Any checked id other than the front camera is treated as the rear camera.
                if (checkedId == R.id.frontCamera) {
                    editor.putBoolean("front_camera", true);
                    editor.commit();
                    chooseCameraBool = true;
                } else {
                    editor.putBoolean("front_camera", false);
                    editor.commit();
                    chooseCameraBool = false;
                }
                if (cameraOn == true) {//restart camera service
                    stopService(new Intent(getApplication(), MotionTriggerService.class));
                    startService(new Intent(getApplication(), MotionTriggerService.class));
                }
            }
        });
        //FILTER SETTINGS RADIOBUTTONS
        chooseFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "Radio Button Clicked");
                // An id matching neither button stores nothing, yet the commit and restart below
                // still run.
                switch (checkedId) {
                    case R.id.rgbFilter:
                        editor.putInt("filter", 1);
                        break;
                    case R.id.lumaFilter:
                        editor.putInt("filter", 2);
                        break;
                }
                editor.commit();
                if (cameraOn == true) {//restart camera service
                    stopService(new Intent(getApplication(), MotionTriggerService.class));
                    startService(new Intent(getApplication(), MotionTriggerService.class));
                }
            }
        });
    }

    /**
     * The public void method with a single View parameter fits the shape Android needs for a
     * layout onClick handler.
     */
    public void goToLA(View view) {
        goToUrl ( "http://www.vendor.example/cmt-license-and-attributions/");
    }

    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        // ACTION_VIEW hands the parsed address to whichever installed app handles it.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    //SEEKBAR LISTENER FOR SAVING AND STARTING/RESTARTING SERVICE
    private final class SBCL implements SeekBar.OnSeekBarChangeListener {
        /**
         * Each instance ties one preference key to the label that shows its value; a value saved
         * here is not copied back into the matching int field.
         */
        int progressAdjust = 0;
        String edit = "";
        TextView tv;
        public SBCL(String edit, TextView tv) {
            this.edit = edit;
            this.tv = tv;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
            progressAdjust = progresValue + 1; //seekbar starts at 0 but 0 must not be the min value, so one is added
            // A seek bar at position 7 stores and shows 8 under this listener's key.
            editor.putInt(edit, progressAdjust);
            editor.commit();
            tv.setText("" + progressAdjust);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // As with the preview size listener, the service is restarted once per drag, and only
            // while detection is on.
            if (cameraOn == true) {//restart camera service
                stopService(new Intent(getApplication(), MotionTriggerService.class));
                startService(new Intent(getApplication(), MotionTriggerService.class));
            }
            Log.d(TAG, "Stop Tracking Touch");
        }

    }
}
