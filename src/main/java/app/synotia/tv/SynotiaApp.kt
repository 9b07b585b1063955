/*
 * Sets up the process at start: it initializes Firebase, then replaces the default
 * uncaught-exception handler. On a crash the new handler logs it and schedules a one-shot alarm
 * that opens MainActivity in a cleared task. It then passes the exception to the earlier handler
 * and kills the process.
 */
package app.synotia.tv

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.FirebaseApp
import kotlin.system.exitProcess

class SynotiaApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Explicitly initialize Firebase before any component touches it.
        FirebaseApp.initializeApp(this)

        // Last-ditch crash relaunch: if an uncaught exception kills the app, schedule
        // MainActivity to restart in 500ms.
        installUncaughtExceptionHandler()
    }

    private fun installUncaughtExceptionHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("SynotiaApp", "Uncaught exception on ${thread.name}", throwable)
            try {
                // Caught so that a failure here still lets the earlier handler run and the process
                // end.
                scheduleRelaunch()
            } catch (t: Throwable) {
                Log.e("SynotiaApp", "Failed to schedule relaunch", t)
            }
            previous?.uncaughtException(thread, throwable)
            // Ends the process even if the earlier handler returns, leaving the alarm to restart
            // the app.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
    }

    private fun scheduleRelaunch() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake a sleeping device, and set may deliver later than the requested 500
        // ms.
        alarmManager.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + 500,
            pendingIntent
        )
    }
}
