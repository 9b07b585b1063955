/*
 * Runs the setup screen that asks the user to make this app the default launcher and to grant
 * notification permission, then lets them continue. The fragment only renders state: it observes
 * three LiveData values from PermissionsViewModel and never decides on its own whether a
 * permission is held. Permissions are re-read when the view is created, when the notification
 * request returns, and on every resume. A change made in system settings therefore shows up as
 * soon as the user comes back. Continue is enabled only when both checks pass.
 */
package app.synotia.tv.permissions

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.synotia.tv.MainActivity
import app.synotia.tv.R

class PermissionsFragment : Fragment() {

    private val viewModel: PermissionsViewModel by viewModels()

    private lateinit var launcherStatus: TextView
    private lateinit var btnOpenSettings: Button
    private lateinit var notificationStatus: TextView
    private lateinit var btnRequestNotifications: Button
    private lateinit var btnContinue: Button

    /**
     * Registered in a field initializer so registration happens before the fragment is started, as
     * the Activity Result API requires. The callback ignores the returned grant flag and re-reads
     * both permissions instead.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        viewModel.checkPermissions()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        launcherStatus = view.findViewById(R.id.launcher_status)
        btnOpenSettings = view.findViewById(R.id.btn_open_settings)
        notificationStatus = view.findViewById(R.id.notification_status)
        btnRequestNotifications = view.findViewById(R.id.btn_request_notifications)
        btnContinue = view.findViewById(R.id.btn_continue)

        // Observers use viewLifecycleOwner, so updates stop once the view is destroyed and the
        // lateinit views are not touched afterwards.
        viewModel.isDefaultLauncher.observe(viewLifecycleOwner) { isDefault ->
            updatePermissionRow(launcherStatus, btnOpenSettings, isDefault)
        }

        viewModel.hasNotificationPermission.observe(viewLifecycleOwner) { hasPermission ->
            updatePermissionRow(notificationStatus, btnRequestNotifications, hasPermission)
        }

        viewModel.allPermissionsGranted.observe(viewLifecycleOwner) { allGranted ->
            btnContinue.isEnabled = allGranted
        }

        btnOpenSettings.setOnClickListener {
            // Opens the system screen for choosing the home app. Nothing is returned here;
            // onResume picks up the new state when the user comes back.
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }

        btnRequestNotifications.setOnClickListener {
            // Below API 33 (TIRAMISU) a tap does nothing, because POST_NOTIFICATIONS is only
            // requested at runtime from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        btnContinue.setOnClickListener {
            // The cast throws ClassCastException if the host is any other activity. Setup is
            // marked completed before navigation is requested.
            val mainActivity = requireActivity() as MainActivity
            mainActivity.devicePrefs.setupCompleted = true
            mainActivity.navigateToCorrectScreen()
        }

        viewModel.checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from settings or the permission dialog resumes the fragment, so rechecking
        // here refreshes both rows.
        viewModel.checkPermissions()
    }

    /**
     * Each branch sets the text, the colour and the button visibility, so the row is correct
     * whatever state it showed before. A granted row hides its button entirely with GONE.
     */
    private fun updatePermissionRow(statusText: TextView, actionButton: Button, granted: Boolean) {
        if (granted) {
            statusText.text = getString(R.string.permissions_granted)
            statusText.setTextColor(resources.getColor(R.color.success, null))
            actionButton.visibility = View.GONE
        } else {
            statusText.text = getString(R.string.permissions_not_granted)
            statusText.setTextColor(resources.getColor(R.color.error, null))
            actionButton.visibility = View.VISIBLE
        }
    }
}
