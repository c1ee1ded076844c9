package systems.lannozo.cameramotiontrigger;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Motion detector. Reads the MotionDetectPref preferences once when created (MainActivity restarts
 * it after each change), compares each preview frame with the one before, and can start Hello.
 */
public class MotionTriggerService extends Service implements Camera.PreviewCallback {
    private final static String TAG = "MotionTriggerService";

    //VARIABLES
    int NoMotionInt;
    int MotionInt;
    int CntThreshInt;
    int DifThreshInt;
    int FilterInt;
    boolean wakeOnTriggerBool;

    //CAMERA
    Camera camera;
    SurfaceTexture texture;
    int width;
    int height;
    int[] lastFrame;

    //COUNTERS
    int motionFrames;
    int noMotionFrames;
    boolean triggered;

    @Override
    public void onCreate() {
        super.onCreate();
        //SHARED PREFERENCES, same keys and defaults as MainActivity
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MotionDetectPref", MODE_PRIVATE);
        int previewSizeInt = pref.getInt("preview_size", 1);
        NoMotionInt = pref.getInt("no_motion", 8);
        MotionInt = pref.getInt("motion", 1);
        CntThreshInt = pref.getInt("cnt_thresh", 3);
        DifThreshInt = pref.getInt("dif_thresh", 3);
        FilterInt = pref.getInt("filter", 1);
        boolean chooseCameraBool = pref.getBoolean("front_camera", true);
        wakeOnTriggerBool = pref.getBoolean("wake_on_trigger", true);

        //OPEN THE CAMERA FACING THE CHOSEN WAY
        int facing = chooseCameraBool ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        camera = Camera.open(cameraId);

        //PREVIEW SIZE: the preview_size-th smallest, the largest when past their count
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Collections.sort(sizes, (a, b) -> a.width * a.height - b.width * b.height);
        Camera.Size size = sizes.get(Math.min(previewSizeInt, sizes.size()) - 1);
        width = size.width;
        height = size.height;
        params.setPreviewSize(width, height);
        camera.setParameters(params);

        //A SERVICE HAS NO WINDOW, SO THE PREVIEW GOES TO A TEXTURE
        texture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.d(TAG, "Preview texture not set", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int[] frame = pixels(data);
        // The first frame only becomes the frame before.
        if (lastFrame != null) {
            if (isMotion(lastFrame, frame)) {
                noMotionFrames = 0;
                motionFrames++;
                if (!triggered && motionFrames >= MotionInt) {
                    trigger();
                }
            } else {
                motionFrames = 0;
                noMotionFrames++;
                if (noMotionFrames >= NoMotionInt) {
                    triggered = false;
                }
            }
        }
        lastFrame = frame;
    }

    /**
     * Frames are NV21: width*height Y bytes, then one V/U pair for each 2x2 block. Each pixel
     * becomes its luma, or its RGB as 0xRRGGBB.
     */
    int[] pixels(byte[] frame) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (FilterInt == 2) {//luma
                    pixels[i] = frame[i] & 0xff;
                } else {//rgb
                    pixels[i] = rgb(frame, i, pixels.length + (y >> 1) * width + (x & ~1));
                }
            }
        }
        return pixels;
    }

    /**
     * A pixel has changed when its largest channel difference is more than dif_thresh percent of
     * 255.
     */
    boolean isMotion(int[] before, int[] now) {
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            int dif = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                dif = Math.max(dif, Math.abs((before[i] >> shift & 0xff) - (now[i] >> shift & 0xff)));
            }
            if (dif * 100 > DifThreshInt * 255) {
                changed++;
            }
        }
        return changed * 100 > CntThreshInt * now.length;
    }

    private static int rgb(byte[] frame, int i, int uv) {
        int y = frame[i] & 0xff;
        int v = (frame[uv] & 0xff) - 128;
        int u = (frame[uv + 1] & 0xff) - 128;
        return clamp(y + 1.402f * v) << 16 | clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.772f * u);
    }

    private static int clamp(float channel) {
        return Math.max(0, Math.min(255, Math.round(channel)));
    }

    private void trigger() {
        triggered = true;
        Log.d(TAG, "Motion triggered");
        if (wakeOnTriggerBool == true) {//wake the screen
            Intent hello = new Intent(this, Hello.class);
            hello.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(hello);
        }
    }

    @Override
    public void onDestroy() {
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        texture.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
