/*
 * Shows a simple screen, briefly wakes the device with a screen wake lock when created, and closes
 * itself as soon as it is paused.
 */
package systems.lannozo.cameramotiontrigger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

public class Hello extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        //WAKE THE SCREEN UP
        PowerManager power = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG"
        );
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, so releasing at once still
        // wakes it without keeping it on.
        wakeLock.acquire();
        wakeLock.release();

    }
    protected void onPause() {
        super.onPause();
        // Finishing on pause means each later launch builds a new instance, and onCreate wakes the
        // screen again.
        finish();

    }
}
