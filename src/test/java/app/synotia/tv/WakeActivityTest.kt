/*
 * Checks that WakeActivity sets the turn-screen-on and show-when-locked window flags and finishes
 * itself after exactly 500 ms of main looper time.
 */
package app.synotia.tv

import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WakeActivityTest {

    @Test
    fun turnsTheScreenOnOverTheLockScreenAndFinishesAfterHalfASecond() {
        val activity = Robolectric.buildActivity(WakeActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        // Masking with the two flags checks that both bits are set, whatever other window flags
        // are present.
        assertEquals(flags, activity.window.attributes.flags and flags)

        // Advancing 499 ms and then 1 ms pins the finish to the 500 ms mark: not earlier, but no
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
    }
}
