package app.synotia.tv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.fragment.app.Fragment
import app.synotia.tv.data.DevicePrefs
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while other threads (OkHttp's) answer. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        idleMain()
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

/** A device paired with tenant-1 whose setup is done and whose notifications are allowed. */
fun pairAndSetUp(prefs: DevicePrefs) {
    prefs.tenantId = "tenant-1"
    prefs.setupCompleted = true
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

fun startMainActivity(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }

val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

/**
 * Under Robolectric the manifest's HOME filter makes this app resolve as the default launcher by
 * itself; a chooser in front of it stands for a device where it is not.
 */
fun makeAnotherHomeAppDefault(context: Context) {
    val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android" } }
    shadowOf(context.packageManager).addResolveInfoForIntent(homeIntent, chooser)
}

fun makeThisAppDefaultLauncher(context: Context) =
    shadowOf(context.packageManager).removeResolveInfosForIntent(homeIntent, "android")

private val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
