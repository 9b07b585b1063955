package app.synotia.tv

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

/**
 * Transient activity that turns the screen on (also over the lock screen)
 * and finishes itself after 500ms.
 */
class WakeActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        // Let the window flags take effect before finishing.
        window.decorView.postDelayed({ finish() }, 500)
    }
}
