/*
 * Persists the device's pairing and setup state in a private SharedPreferences file, with one key
 * per property. Each getter reads the stored value directly. Each setter writes asynchronously
 * with apply, so values survive restarts without blocking the caller.
 */
package app.synotia.tv.data

import android.content.Context
import android.content.SharedPreferences

class DevicePrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("synotia_device", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var tenantId: String?
        get() = prefs.getString("tenantId", null)
        set(value) = prefs.edit().putString("tenantId", value).apply()

    var tenantSlug: String?
        get() = prefs.getString("tenantSlug", null)
        set(value) = prefs.edit().putString("tenantSlug", value).apply()

    var deviceId: String?
        get() = prefs.getString("deviceId", null)
        set(value) = prefs.edit().putString("deviceId", value).apply()

    var pairingCode: String?
        get() = prefs.getString("pairingCode", null)
        set(value) = prefs.edit().putString("pairingCode", value).apply()

    var mosqueName: String?
        get() = prefs.getString("mosqueName", null)
        set(value) = prefs.edit().putString("mosqueName", value).apply()

    var lastDisplayConfig: String?
        get() = prefs.getString("lastDisplayConfig", null)
        set(value) = prefs.edit().putString("lastDisplayConfig", value).apply()

    /**
     * Reads false until it is first written, and again after clear.
     */
    var setupCompleted: Boolean
        get() = prefs.getBoolean("setupCompleted", false)
        set(value) = prefs.edit().putBoolean("setupCompleted", value).apply()

    /**
     * Removes every key, so tenantId becomes null and setupCompleted false.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
