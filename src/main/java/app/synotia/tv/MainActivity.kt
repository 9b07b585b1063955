/*
 * Hosts a single fragment container and switches it between the pairing, permissions and display
 * screens. navigateToCorrectScreen picks the screen from DevicePrefs and PermissionChecker on
 * first creation. onResume falls back to the permissions screen when a permission is revoked, and
 * a private receiver resets to pairing on unlink.
 */
package app.synotia.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.display.DisplayFragment
import app.synotia.tv.pairing.PairingFragment
import app.synotia.tv.permissions.PermissionChecker
import app.synotia.tv.permissions.PermissionsFragment
import app.synotia.tv.service.HeartbeatService

class MainActivity : AppCompatActivity() {

    lateinit var devicePrefs: DevicePrefs

    // When the device is unlinked, clear the stored pairing and go back to pairing.
    private val unlinkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "app.synotia.tv.DEVICE_UNLINKED") {
                // clear removes every key, so setupCompleted resets too and later navigation also
                // lands on pairing.
                devicePrefs.clear()
                // Allows state loss because the broadcast can arrive after the activity has saved
                // its state, where plain commit would throw.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, PairingFragment())
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        devicePrefs = DevicePrefs(this)

        val filter = IntentFilter("app.synotia.tv.DEVICE_UNLINKED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag keeps broadcasts from other apps out of this receiver.
            registerReceiver(unlinkReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            // Before Android 13 a signature permission keeps other apps from delivering it.
            registerReceiver(unlinkReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }

        promptDefaultLauncher()

        // On recreation the FragmentManager restores the shown fragment, so the screen is only
        // chosen on first creation.
        if (savedInstanceState == null) {
            navigateToCorrectScreen()
        }
    }

    private fun promptDefaultLauncher() {
        // Runs on each onCreate; while another app is the home app, it opens the system home
        // settings in a new task.
        if (isDefaultLauncher()) return
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun isDefaultLauncher(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // A null result or any other package counts as this app not being the home app.
        return resolveInfo?.activityInfo?.packageName == packageName
    }

    override fun onResume() {
        super.onResume()
        // Permissions may have been revoked while in background.
        // If we lost permissions after setup, redirect to permission screen.
        if (devicePrefs.setupCompleted && !PermissionChecker.allGranted(this)) {
            Log.w("SynotiaTV", "Permissions revoked after setup, redirecting to permissions screen")
            // Persisting false keeps navigateToCorrectScreen on the permissions screen until setup
            // completes again.
            devicePrefs.setupCompleted = false
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PermissionsFragment())
                .commit()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so unlink broadcasts reach this activity even
        // while it is in the background.
        unregisterReceiver(unlinkReceiver)
        super.onDestroy()
    }

    fun navigateToCorrectScreen() {
        // Order matters: an unpaired device goes to pairing even when setupCompleted is still
        // true, and permissions are only checked once setup is done.
        val fragment = when {
            // Never paired -> pairing screen.
            devicePrefs.tenantId == null -> PairingFragment()

            // Paired but setup not complete -> permissions screen.
            !devicePrefs.setupCompleted -> PermissionsFragment()

            // Setup complete but permissions revoked -> re-run setup.
            !PermissionChecker.allGranted(this) -> {
                devicePrefs.setupCompleted = false
                PermissionsFragment()
            }

            // Fully configured -> display screen.
            else -> DisplayFragment()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    fun startHeartbeatService() {
        val intent = Intent(this, HeartbeatService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
}
