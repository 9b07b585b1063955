/*
 * Holds display-screen state for observers: a nullable tenant slug and an offline flag that starts
 * false. Each is exposed read-only as LiveData and changed only through its setter.
 */
package app.synotia.tv.display

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class DisplayViewModel(application: Application) : AndroidViewModel(application) {

    private val _tenantSlug = MutableLiveData<String?>()
    val tenantSlug: LiveData<String?> = _tenantSlug

    private val _isOffline = MutableLiveData(false)
    val isOffline: LiveData<Boolean> = _isOffline

    /**
     * Assigns through setValue, so this and setOffline must be called on the main thread.
     */
    fun setTenantSlug(slug: String?) {
        _tenantSlug.value = slug
    }

    fun setOffline(offline: Boolean) {
        _isOffline.value = offline
    }

    /**
     * Gives true only when an active network exists and its capabilities include internet. A
     * missing network or missing capabilities gives false. It never changes the offline flag
     * itself.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getApplication<Application>().getSystemService(
            ConnectivityManager::class.java
        )
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
