/*
 * Keeps the display lit with a wake lock and, when standby is enabled, covers it with a
 * full-screen black window outside a daily span that runs from shortly before the fajr time to
 * shortly after the isha time. updateConfig stores the times and calls checkSchedule, which
 * compares the current minute of the day with that span and calls turnScreenOn or turnScreenOff.
 * Those two set isScreenActive at once and post the overlay change to the main thread. The manual
 * calls set a flag that turns later schedule checks into no-ops.
 */
package app.synotia.tv.service

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import app.synotia.tv.data.DisplayConfig
import java.util.Calendar

class ScreenScheduler(private val context: Context) {

    private var screenStandbyEnabled = false
    private var fajrTime: String? = null
    private var ishaTime: String? = null
    /**
     * Offsets in minutes, applied to the parsed prayer times in checkSchedule.
     */
    private val wakeBeforeFajrMinutes = 16
    private val sleepAfterIshaMinutes = 30
    private var blackOverlay: View? = null

    /**
     * Bound to the main looper, so the overlay window is added and removed on the UI thread
     * whatever thread calls turnScreenOn or turnScreenOff.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var manualOverride = false

    // Keeps the display bright while the scheduler is alive
    private val screenWakeLock: PowerManager.WakeLock by lazy {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "synotia:screen_stay_on"
        )
    }

    // Track current screen state
    var isScreenActive = true
        private set

    init {
        // Screen starts ON — grab the wake lock immediately so the display stays lit
        // even when the Activity is in the background.
        screenWakeLock.acquire()
    }

    // Lets the display sleep again once the scheduler is discarded
    fun release() {
        // The isHeld check is needed because releasing a wake lock that is not held throws.
        if (screenWakeLock.isHeld) screenWakeLock.release()
    }

    fun updateConfig(displayConfig: DisplayConfig) {
        screenStandbyEnabled = displayConfig.screenStandbyEnabled
        fajrTime = displayConfig.fajrTime
        ishaTime = displayConfig.ishaTime

        checkSchedule()
    }

    fun checkSchedule() {
        // Once a manual call has set this flag, the schedule no longer changes the screen, even
        // when standby is disabled.
        if (manualOverride) return

        // With standby disabled the screen is forced on, and the prayer times are not read.
        if (!screenStandbyEnabled) {
            if (!isScreenActive) {
                turnScreenOn()
            }
            return
        }

        val now = getCurrentMinutes()
        // An unset or unparsable time leaves the screen in its current state.
        val fajr = timeToMinutes(fajrTime) ?: return
        val isha = timeToMinutes(ishaTime) ?: return
        val wake = fajr - wakeBeforeFajrMinutes
        val sleep = isha + sleepAfterIshaMinutes

        // With fajr 05:00 and isha 20:00, wake is 284 and sleep is 1230, so the screen is on from
        // 284 to 1229. If wake is not below sleep, the span wraps past midnight: wake 1300 and
        // sleep 200 keep it on from 1300 or before 200.
        val shouldBeOn = if (wake < sleep) {
            now in wake until sleep
        } else {
            now >= wake || now < sleep
        }

        if (shouldBeOn && !isScreenActive) {
            turnScreenOn()
        } else if (!shouldBeOn && isScreenActive) {
            turnScreenOff()
        }
    }

    private fun timeToMinutes(timeStr: String?): Int? {
        // "--:--" is treated as no time. "05:30" gives 5*60+30 = 330, and the hour and minute
        // ranges are not checked.
        if (timeStr == null || timeStr == "--:--") return null
        val parts = timeStr.split(":")
        if (parts.size != 2) return null
        return (parts[0].toIntOrNull() ?: return null) * 60 + (parts[1].toIntOrNull() ?: return null)
    }

    private fun getCurrentMinutes(): Int {
        val cal = Calendar.getInstance()
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    internal fun manualScreenOn() {
        Log.e("ScreenScheduler", "manualScreenOn called")
        manualOverride = true
        turnScreenOn()
    }

    internal fun manualScreenOff() {
        Log.e("ScreenScheduler", "manualScreenOff called")
        manualOverride = true
        turnScreenOff()
    }

    internal fun turnScreenOn() {
        // isScreenActive is updated synchronously on the caller thread;
        // only the overlay change runs on the main thread
        isScreenActive = true
        // Both overlay changes go through the same handler, so they run in the order the calls
        // were made.
        handler.post {
            removeBlackOverlay()
        }
    }

    internal fun turnScreenOff() {
        isScreenActive = false
        handler.post {
            addBlackOverlay()
        }
    }

    private fun addBlackOverlay() {
        // Prevents stacking a second overlay when turnScreenOff runs twice.
        if (blackOverlay != null) return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = View(context).apply {
            setBackgroundColor(Color.BLACK)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            // From Android 8.0 apps may add only the application overlay type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or 
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or 
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE
        )
        wm.addView(view, params)
        blackOverlay = view
    }

    private fun removeBlackOverlay() {
        val overlay = blackOverlay ?: return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.removeView(overlay)
        } catch (e: Exception) {
            // View might already be removed
        }
        // Clearing the reference lets the next addBlackOverlay create a new view.
        blackOverlay = null
    }
}
