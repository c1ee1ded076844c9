/*
 * Feeds synthetic NV21 frames straight to the service's preview callback through Robolectric's
 * camera shadow and counts the Hello activities started. Preferences gather in one editor and
 * start() commits them just before creation, since the service reads them only in onCreate.
 */
package systems.lannozo.cameramotiontrigger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MotionTriggerServiceTest {
    /**
     * W and H must equal the service's preview size, because pixels() indexes frames by width and
     * height; 320 by 240 is 76800 pixels.
     */
    static final int W = 320, H = 240;
    static final byte[] STILL = frame(0, 100, 128);
    /**
     * A tenth of the pixels, 7680, jump from luma 100 to 200, far past 2304 pixels and 7.65, so
     * this is motion against STILL.
     */
    static final byte[] MOVED = frame(W * H / 10, 200, 128);

    SharedPreferences.Editor pref = RuntimeEnvironment.getApplication().getSharedPreferences("MotionDetectPref", Context.MODE_PRIVATE).edit();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void addCameras() {
        // Each camera's id equals its facing value, back 0 and front 1, so the opened id shows
        // which facing the service chose.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** An NV21 frame of grey 100, its first `pixels` Y bytes set to `luma` and every V byte to `v`. */
    static byte[] frame(int pixels, int luma, int v) {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) 100);
        Arrays.fill(f, 0, pixels, (byte) luma);
        // NV21 puts V before U in each pair; U stays at 128, so only v can shift the colour.
        for (int i = W * H; i < f.length; i += 2) {
            f[i] = (byte) v;
            f[i + 1] = (byte) 128;
        }
        return f;
    }

    ServiceController<MotionTriggerService> start(Intent intent) {
        pref.commit();
        return Robolectric.buildService(MotionTriggerService.class, intent).create().startCommand(0, 1);
    }

    /** Hands the frames to the camera `times` times over, and counts the Hello activities started. */
    int wakes(MotionTriggerService service, int times, byte[]... frames) {
        for (int i = 0; i < times; i++) {
            for (byte[] f : frames) {
                shadowOf(service.camera).invokePreviewCallback(f);
            }
        }
        int started = 0;
        for (Intent i; (i = app.getNextStartedActivity()) != null; started++) {
            assertEquals(Hello.class.getName(), i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void detectorToggleLeadsFromFramesToHello() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.ActivateDetector).performClick();
        MotionTriggerService service = start(app.getNextStartedService()).get();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(240, service.camera.getParameters().getPreviewSize().height);
        // The first frame only seeds lastFrame; MOVED then changes, and the motion default of 1 is
        // enough to wake.
        assertEquals(0, wakes(service, 1, STILL));
        assertEquals(1, wakes(service, 1, MOVED));
    }

    static boolean moved(MotionTriggerService service, byte[] frame) {
        return service.isMotion(service.pixels(STILL), service.pixels(frame));
    }

    @Test
    public void motionIsAChangeOverBothThresholdsThatTheFilterSees() {
        MotionTriggerService service = start(null).get();
        // cnt_thresh 3: 3% of 76800 pixels is 2304; dif_thresh 3: 3% of 255 is 7.65.
        assertFalse(moved(service, frame(2304, 200, 128)));
        // 2305*100 = 230500 passes 3*76800 = 230400; on the luma side a difference of 7 gives 700,
        // under 765, and 8 gives 800, over it.
        assertTrue(moved(service, frame(2305, 200, 128)));
        assertFalse(moved(service, frame(W * H, 107, 128)));
        assertTrue(moved(service, frame(W * H, 108, 128)));
        // Only V changes: v becomes 72, so red goes from 100 to 201 over every pixel; filter 2
        // compares unchanged luma instead.
        assertTrue(moved(service, frame(0, 100, 200)));
        pref.putInt("filter", 2);
        assertFalse(moved(start(null).get(), frame(0, 100, 200)));
    }

    @Test
    public void triggersAfterMotionFramesInARowAndRearmsAfterStillFrames() {
        pref.putInt("motion", 2);
        MotionTriggerService service = start(null).get();
        // Moved, still, moved back: no two motion frames in a row.
        assertEquals(0, wakes(service, 1, STILL, MOVED, MOVED, STILL));
        // A fifth of the pixels at 200 against the last STILL is the second motion frame in a row,
        // so it wakes.
        assertEquals(1, wakes(service, 1, frame(W * H / 5, 200, 128)));

        pref.putInt("motion", 1);
        service = start(null).get();
        assertEquals(1, wakes(service, 1, STILL, MOVED));
        // Seven still frames do not rearm it, eight do.
        assertEquals(0, wakes(service, 7, MOVED));
        // This STILL differs from MOVED, so it is motion again and resets the still count, but
        // triggered is still set, so nothing starts.
        assertEquals(0, wakes(service, 1, STILL));
        // Eight identical frames reach the no_motion default of 8, clearing triggered before the
        // next MOVED.
        assertEquals(0, wakes(service, 8, STILL));
        assertEquals(1, wakes(service, 1, MOVED));

        pref.putBoolean("wake_on_trigger", false);
        // Motion still triggers, but with wake_on_trigger false nothing is started.
        assertEquals(0, wakes(start(null).get(), 1, STILL, MOVED));
    }

    @Test
    public void opensTheChosenCameraAndSizeAndReleasesItOnDestroy() {
        // preview_size 5 picks the fifth smallest supported size by area, which the shadow's list
        // is expected to give as width 640.
        pref.putBoolean("front_camera", false).putInt("preview_size", 5);
        ServiceController<MotionTriggerService> controller = start(null);
        Camera camera = controller.get().camera;
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
