/*
 * Launches Hello under Robolectric and checks that it takes a screen-waking full wake lock, lets
 * it go before setup ends, and finishes once paused.
 */
package systems.lannozo.cameramotiontrigger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelloTest {
    @Test
    public void wakesTheScreenAndFinishesOnPause() {
        ActivityController<Hello> hello = Robolectric.buildActivity(Hello.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // WakeLock has no public getter for its flags, so the test reads the private field by
        // name.
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, flags);
        assertEquals(1, shadowOf(lock).getTimesHeld());
        // Held once yet no longer held means the lock was both acquired and released during setup.
        assertFalse(lock.isHeld());
        assertFalse(hello.get().isFinishing());
        hello.pause();
        assertTrue(hello.get().isFinishing());
    }
}
