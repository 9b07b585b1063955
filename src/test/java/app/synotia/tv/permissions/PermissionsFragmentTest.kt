/*
 * Opens the permissions screen for a paired device that is neither the default launcher nor
 * allowed to notify. Each row shows a status text and colour, and its action button is visible
 * only while that permission is missing. Continue stays disabled until both permissions hold.
 * Every change is followed by pause and resume so the rows are read again. Clicking continue marks
 * setup as done and shows the display.
 */
package app.synotia.tv.permissions

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.synotia.tv.MainActivity
import app.synotia.tv.R
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.display.DisplayFragment
import app.synotia.tv.idleMain
import app.synotia.tv.makeAnotherHomeAppDefault
import app.synotia.tv.makeThisAppDefaultLauncher
import app.synotia.tv.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rowsShowEachPermissionAndContinueWaitsForBoth() {
        val prefs = DevicePrefs(app)
        prefs.tenantId = "tenant-1"
        // The chooser makes the launcher check fail, so the launcher row starts as not granted.
        makeAnotherHomeAppDefault(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        val view = controller.get().screen!!.requireView()
        val launcher = view.findViewById<TextView>(R.id.launcher_status)
        val notifications = view.findViewById<TextView>(R.id.notification_status)
        val openSettings = view.findViewById<Button>(R.id.btn_open_settings)
        val requestNotifications = view.findViewById<Button>(R.id.btn_request_notifications)
        val continueButton = view.findViewById<Button>(R.id.btn_continue)
        val notGranted = app.getString(R.string.permissions_not_granted)
        val granted = app.getString(R.string.permissions_granted)

        assertRow(launcher, openSettings, notGranted, R.color.error, View.VISIBLE)
        assertRow(notifications, requestNotifications, notGranted, R.color.error, View.VISIBLE)
        assertFalse(continueButton.isEnabled)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting alone changes nothing on screen; the row is read again when the activity
        // resumes.
        controller.pause().resume()
        assertRow(notifications, requestNotifications, granted, R.color.success, View.GONE)
        assertFalse(continueButton.isEnabled)

        // Removing the chooser lets this app resolve as home, as it does by default under
        // Robolectric.
        makeThisAppDefaultLauncher(app)
        controller.pause().resume()
        assertRow(launcher, openSettings, granted, R.color.success, View.GONE)
        assertTrue(continueButton.isEnabled)

        // After the click and a looper run, setupCompleted is stored and the display replaces this
        // screen.
        continueButton.performClick()
        idleMain()
        assertTrue(prefs.setupCompleted)
        assertTrue(controller.get().screen is DisplayFragment)
    }

    /**
     * Checks one row: its status text, its text colour against the resolved colour resource, and
     * its button's visibility.
     */
    private fun assertRow(status: TextView, button: Button, text: String, color: Int, buttonVisibility: Int) {
        assertEquals(text, status.text.toString())
        assertEquals(app.getColor(color), status.currentTextColor)
        assertEquals(buttonVisibility, button.visibility)
    }
}
