package app.synotia.tv.service

import android.content.Context
import android.view.View
import android.view.WindowManager
import app.synotia.tv.data.DisplayConfig
import app.synotia.tv.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Calendar

/** Prayer times around the real clock, which ScreenScheduler reads. */
fun minutesNow() = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

/**
 * ScreenScheduler adds hours and minutes unchecked, so "0:m" is minute m of today, even below 0 or
 * past 1439: the tests' windows then hold at any hour.
 */
fun time(minutes: Int) = "0:$minutes"

/** The windows added to the WindowManager: ScreenScheduler's black overlay. */
val overlays: List<View>
    get() = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)
    ).views

/** A standby window that leaves the screen off now: on from 44 to 150 minutes ahead. */
fun offWindow() = DisplayConfig(true, fajrTime = time(minutesNow() + 60), ishaTime = time(minutesNow() + 120))

@RunWith(RobolectricTestRunner::class)
class ScreenSchedulerTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun ScreenScheduler.apply(standby: Boolean, fajr: String, isha: String): Boolean {
        updateConfig(DisplayConfig(standby, fajr, isha))
        idleMain()
        assertEquals(if (isScreenActive) 0 else 1, overlays.size)
        return isScreenActive
    }

    @Test
    fun standbyKeepsTheScreenOnFromBeforeFajrToAfterIsha() {
        val scheduler = ScreenScheduler(app)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val now = minutesNow()

        // Same day: on from Fajr - 16 to Isha + 30 (two minutes either side, as the clock ticks).
        assertFalse(scheduler.apply(true, time(now + 18), time(now + 120)))
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (overlays[0].layoutParams as WindowManager.LayoutParams).type)
        assertTrue(scheduler.apply(true, time(now + 14), time(now + 120)))
        assertFalse(scheduler.apply(true, time(now - 120), time(now - 32)))
        assertTrue(scheduler.apply(true, time(now - 120), time(now - 28)))

        // Past midnight: Isha's sleep comes before Fajr's wake, and on is outside [sleep, wake).
        assertFalse(scheduler.apply(true, time(now + 60), time(now - 60)))
        assertTrue(scheduler.apply(true, time(now + 14), time(now - 60)))
        assertTrue(scheduler.apply(true, time(now + 200), time(now + 10)))

        // Times that can't be read leave the screen as it is.
        assertFalse(scheduler.apply(true, time(now + 60), time(now + 120)))
        assertFalse(scheduler.apply(true, "--:--", time(now + 120)))
        assertFalse(scheduler.apply(true, time(now - 60), "8pm"))

        // Standby disabled turns it on.
        assertTrue(scheduler.apply(false, time(now + 60), time(now + 120)))
    }

    @Test
    fun manualOnOrOffOverridesTheScheduleFromThenOn() {
        val scheduler = ScreenScheduler(app)
        val now = minutesNow()
        scheduler.manualScreenOff()
        assertFalse(scheduler.apply(true, time(now - 60), time(now + 60)))
        assertFalse(scheduler.apply(false, time(now - 60), time(now + 60)))
        scheduler.manualScreenOn()
        assertTrue(scheduler.apply(true, time(now + 60), time(now + 120)))
    }
}
