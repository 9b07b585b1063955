/*
 * Holds the permission state for the setup screen as three read-only LiveData values, each
 * starting false until checkPermissions runs. Each check result is published separately, and their
 * logical AND drives the continue button.
 */
package app.synotia.tv.permissions

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PermissionsViewModel(application: Application) : AndroidViewModel(application) {

    private val _isDefaultLauncher = MutableLiveData(false)
    val isDefaultLauncher: LiveData<Boolean> = _isDefaultLauncher

    private val _hasNotificationPermission = MutableLiveData(false)
    val hasNotificationPermission: LiveData<Boolean> = _hasNotificationPermission

    private val _allPermissionsGranted = MutableLiveData(false)
    val allPermissionsGranted: LiveData<Boolean> = _allPermissionsGranted

    /**
     * Uses setValue, so it must run on the main thread. For example, launcher true and
     * notifications false publish true, false, false.
     */
    fun checkPermissions() {
        val app = getApplication<Application>()
        val isDefault = PermissionChecker.isDefaultLauncher(app)
        val hasNotifications = PermissionChecker.hasNotificationPermission(app)

        _isDefaultLauncher.value = isDefault
        _hasNotificationPermission.value = hasNotifications
        _allPermissionsGranted.value = isDefault && hasNotifications
    }
}
