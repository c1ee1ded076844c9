/*
 * Drives MainActivity through Robolectric against the MotionDetectPref preferences the service
 * reads, checking stored values and the application's queues of started and stopped services.
 * open() builds a fresh activity, so writing preferences and reopening shows what creation loads.
 * Each setting change drains its own stop and start intents, which keeps later assertions aligned.
 */
package systems.lannozo.cameramotiontrigger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SERVICE = MotionTriggerService.class.getName();
    SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("MotionDetectPref", Context.MODE_PRIVATE);
    /**
     * getNextStartedService and getNextStoppedService pop the oldest queued intent, or give null
     * once the queue is empty.
     */
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    MainActivity a;

    @Before
    public void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Null passes through, so an empty queue can be asserted as null rather than throwing.
     */
    static String name(Intent service) {
        return service == null ? null : service.getComponent().getClassName();
    }

    boolean checked(int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void opensWithThreeTabsAndStoredSettings() {
        assertEquals(R.id.scrollView3, shadowOf(shadowOf((TabHost) a.findViewById(R.id.tabHost))
                .getSpecByTag("tag3")).getContentViewId());
        assertEquals("8", ((TextView) a.findViewById(R.id.NoMotionDetect)).getText().toString());
        // The bar sits one below the value shown: no_motion 8 appears as progress 7.
        assertEquals(7, ((SeekBar) a.findViewById(R.id.NoMotionSB)).getProgress());
        assertTrue(checked(R.id.frontCamera) && checked(R.id.rgbFilter) && checked(R.id.WakeOnTrigger));
        assertFalse(checked(R.id.ActivateDetector));

        // commit writes synchronously, so the activity rebuilt by open() reads the new values.
        pref.edit().putBoolean("front_camera", false).putInt("filter", 2).putBoolean("camera_on", true).commit();
        open();
        assertTrue(checked(R.id.rearCamera) && checked(R.id.lumaFilter) && checked(R.id.ActivateDetector));
    }

    @Test
    public void detectorToggleStartsAndStopsTheService() {
        a.findViewById(R.id.ActivateDetector).performClick();
        assertTrue(pref.getBoolean("camera_on", false));
        assertEquals(SERVICE, name(app.getNextStartedService()));
        a.findViewById(R.id.ActivateDetector).performClick();
        assertFalse(pref.getBoolean("camera_on", true));
        assertEquals(SERVICE, name(app.getNextStoppedService()));
    }

    @Test
    public void settingsAreStoredAndRestartTheServiceOnlyWhileDetecting() {
        changeEverySetting(false);
        assertEquals(5, pref.getInt("motion", 0));
        assertEquals("5", ((TextView) a.findViewById(R.id.MotionDetect)).getText().toString());
        assertEquals(5, pref.getInt("preview_size", 0));
        assertFalse(pref.getBoolean("front_camera", true) || pref.getBoolean("wake_on_trigger", true));
        assertEquals(2, pref.getInt("filter", 0));

        // With the detector on, its own start intent is drained so the queues hold only restarts
        // caused by settings.
        a.findViewById(R.id.ActivateDetector).performClick();
        app.getNextStartedService();
        changeEverySetting(true);
    }

    private void changeEverySetting(boolean restarts) {
        // The radio buttons alternate between passes, rear and luma first, then front and rgb, so
        // every click changes the stored value; the seekbars go to 4, stored as 5, then back to 0.
        for (int id : new int[] {R.id.MotionSB, R.id.PreviewSizeSB, restarts ? R.id.frontCamera : R.id.rearCamera,
                restarts ? R.id.rgbFilter : R.id.lumaFilter, R.id.WakeOnTrigger}) {
            if (a.findViewById(id) instanceof SeekBar) {
                SeekBar sb = a.findViewById(id);
                sb.setProgress(restarts ? 0 : 4);
                // setProgress does not call onStopTrackingTouch, so the test calls it as the end
                // of a drag would.
                shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
            } else {
                a.findViewById(id).performClick();
            }
            // A restart shows as one stop followed by one start; while not detecting, both queues
            // stay empty.
            assertEquals(restarts ? SERVICE : null, name(app.getNextStoppedService()));
            assertEquals(restarts ? SERVICE : null, name(app.getNextStartedService()));
        }
    }

    @Test
    public void licenceButtonOpensItsPage() {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.scrollView3)).getChildAt(0)).getChildAt(1).performClick();
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/cmt-license-and-attributions/", view.getDataString());
    }
}
