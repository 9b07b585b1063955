/*
 * Turns the device's Android ID into a six-digit pairing code and registers it through a callable
 * function in the europe-west1 region. It then watches the Firestore pairingCodes document for
 * that code until the document is claimed. initialize drives the flow and must run first: it
 * publishes the code and device ID, and the snapshot listener later publishes the tenant fields
 * and then the paired flag. Failures from either call reach the error LiveData as the exception
 * message.
 */
package app.synotia.tv.pairing

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import java.security.MessageDigest

class PairingViewModel(application: Application) : AndroidViewModel(application) {

    private val _pairingCode = MutableLiveData<String?>()
    val pairingCode: LiveData<String?> = _pairingCode

    private val _isPaired = MutableLiveData(false)
    val isPaired: LiveData<Boolean> = _isPaired

    private val _tenantId = MutableLiveData<String?>()
    val tenantId: LiveData<String?> = _tenantId

    private val _tenantSlug = MutableLiveData<String?>()
    val tenantSlug: LiveData<String?> = _tenantSlug

    private val _deviceId = MutableLiveData<String?>()
    val deviceId: LiveData<String?> = _deviceId

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance("europe-west1")
    private var snapshotListener: ListenerRegistration? = null

    fun initialize() {
        // The !! throws if the platform returns null for the Android ID.
        val deviceId = Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            Settings.Secure.ANDROID_ID
        )!!
        // The code is a pure function of the device ID, so the same device gets the same code on
        // every launch.
        val code = generateCode(deviceId)
        _pairingCode.value = code
        _deviceId.value = deviceId

        registerCode(deviceId, code)
        listenForClaim(code)
    }

    private fun generateCode(deviceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(deviceId.toByteArray())
        // Each byte prints as two lowercase hex digits, so six characters are the first three
        // bytes, a value from 0 to 16777215.
        val hexStr = hash.joinToString(separator = "") { "%02x".format(it) }.substring(0, 6)
        // Take first 6 chars of hex and convert to a 6-digit code
        // Use modulo to get 000000-999999 range
        val numericValue = hexStr.toLong(16) % 1000000
        // Pads to six digits, e.g. prefix 0f4240 is 1000000, which the modulo turns into 0,
        // printed as 000000.
        return String.format("%06d", numericValue)
    }

    private fun registerCode(deviceId: String, code: String) {
        val data = hashMapOf("deviceId" to deviceId, "code" to code)
        // Only failure is handled. The listener starts right after without waiting for this call
        // to succeed.
        functions.getHttpsCallable("registerPairingCode")
            .call(data)
            .addOnFailureListener { e ->
                _error.value = e.message
            }
    }

    private fun listenForClaim(code: String) {
        // The document ID is the pairing code itself, so a claim must write to the document named
        // by this code.
        snapshotListener = db.collection("pairingCodes").document(code)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    _error.value = e.message
                    return@addSnapshotListener
                }
                // A missing document or any status other than claimed leaves every value
                // unchanged.
                if (snapshot != null && snapshot.exists()) {
                    val status = snapshot.getString("status")
                    if (status == "claimed") {
                        _tenantId.value = snapshot.getString("tenantId")
                        _tenantSlug.value = snapshot.getString("tenantSlug")
                        // Set last so observers of isPaired find the tenant fields already filled.
                        _isPaired.value = true
                    }
                }
            }
    }

    override fun onCleared() {
        super.onCleared()
        // The safe call covers the case where initialize never ran and no listener exists.
        snapshotListener?.remove()
    }
}
