/*
 * Checks the crash handler SynotiaApp installs in onCreate. An uncaught exception is handed on to
 * the handler that was default before, and an RTC alarm about 500 ms ahead opens MainActivity in a
 * fresh task. The process is then killed and exit is called with status 10.
 */
package app.synotia.tv

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SynotiaAppTest {

    /**
     * Thrown from checkExit to carry the exit status out of the handler, so the JVM does not end.
     */
    private class ExitStopped(val status: Int) : SecurityException()

    @Test
    fun uncaughtExceptionSchedulesARelaunchAndEndsTheProcess() {
        val app = RuntimeEnvironment.getApplication() as SynotiaApp
        /**
         * Robolectric has already created the application, so Firebase is set up before this test
         * runs.
         */
        assertNotNull(FirebaseApp.getInstance())
        var handedOn: Throwable? = null
        /**
         * Installed before onCreate so the app's handler finds it as the previous one; assertSame
         * below proves the crash reached it.
         */
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        app.onCreate()
        val crash = IllegalStateException("boom")

        // exitProcess would end the JVM that runs the tests: a SecurityManager stops it.
        var exit: ExitStopped? = null
        val before = System.currentTimeMillis()
        System.setSecurityManager(object : SecurityManager() {
            // Allowing every other permission means only the exit call is stopped.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitStopped(status)
        })
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } catch (e: ExitStopped) {
            exit = e
        } finally {
            // Removed in finally so later tests run without the manager even if something else
            // escapes.
            System.setSecurityManager(null)
        }

        assertSame(crash, handedOn)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertEquals(10, exit!!.status)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        /**
         * The range spans from the start time plus 500 ms to now plus 500 ms, allowing for the
         * time the handler takes.
         */
        assertTrue(alarm.triggerAtTime in before + 500..System.currentTimeMillis() + 500)
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        /**
         * Compared with equals, so the intent must carry exactly these two flags and no others.
         */
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)
        assertTrue(shadowOf(alarm.operation).isActivity)
    }
}
