/*
 * Starts MainActivity under Robolectric with chosen DevicePrefs, launcher resolution and
 * notification permission, and checks which fragment fills the container. No tenant gives pairing,
 * a tenant with setup not done or a permission lost gives permissions, and everything in place
 * gives the display. Losing a permission after setup also clears setupCompleted, whether it is
 * found on start or on resume. An unlink broadcast that arrives while the activity is stopped
 * shows pairing and clears the tenant once the activity returns.
 */
package app.synotia.tv

import android.Manifest
import android.content.Intent
import android.provider.Settings
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.display.DisplayFragment
import app.synotia.tv.pairing.PairingFragment
import app.synotia.tv.permissions.PermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = DevicePrefs(app)

    @Test
    fun startShowsTheScreenThatPairingAndSetupCallFor() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "routing-tv")
        makeAnotherHomeAppDefault(app)
        val fresh = startMainActivity()
        assertTrue(fresh.screen is PairingFragment)
        // While another home app is default, the start also opens the system home settings screen.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(fresh).nextStartedActivity.action)

        prefs.tenantId = "tenant-1"
        assertTrue(startMainActivity().screen is PermissionsFragment)

        makeThisAppDefaultLauncher(app)
        // Clears activities queued by earlier starts, so the null check below sees only what this
        // start launched.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.setupCompleted = true
        val paired = startMainActivity()
        assertTrue(paired.screen is DisplayFragment)
        assertNull(shadowOf(paired).nextStartedActivity)

        // Revoking the permission after setup is enough to send a start back to permissions and
        // reset setupCompleted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(startMainActivity().screen is PermissionsFragment)
        assertFalse(prefs.setupCompleted)
    }

    @Test
    fun resumeSendsARevokedSetupBackToPermissions() {
        pairAndSetUp(prefs)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        assertTrue(controller.get().screen is DisplayFragment)

        makeAnotherHomeAppDefault(app)
        // Pause and resume alone are enough for the activity to check the launcher again.
        controller.pause().resume()
        idleMain()
        assertTrue(controller.get().screen is PermissionsFragment)
        assertFalse(prefs.setupCompleted)
    }

    @Test
    fun unlinkWhileStoppedShowsPairingOnReturn() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "stopped-tv")
        pairAndSetUp(prefs)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // Sent between stop and start, so the result is only observed after the activity comes
        // back.
        app.sendBroadcast(Intent("app.synotia.tv.DEVICE_UNLINKED").setPackage(app.packageName))
        idleMain()
        controller.start().resume()
        idleMain()
        assertTrue(controller.get().screen is PairingFragment)
        assertNull(prefs.tenantId)
    }
}
