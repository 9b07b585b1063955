package app.synotia.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.fragment.app.Fragment
import org.junit.Assert.fail
import org.robolectric.Robolectric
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
