package app.synotia.tv

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a TV does (SynotiaApp, then MainActivity, from the manifest) on a fresh device
 * and prints the screen that shows. Not a test: run it with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "living-room-tv")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        println("Application: ${app.javaClass.name}")
        println("Screen: ${screen.javaClass.simpleName}")
        println("Pairing code: ${screen.requireView().findViewById<TextView>(R.id.pairing_code).text}")
        println(screen.requireView().findViewById<TextView>(R.id.pairing_instruction).text)
    }
}
