/*
 * Runs PairingFragment against the Firestore instance used in tests, with ANDROID_ID values whose
 * pairing codes are known. The first test checks the code on screen and the pending document
 * written for it. It then checks that an expired status keeps the device on pairing, while a
 * claimed status stores tenant and device and moves on to permissions. The second test seeds the
 * code's document for another device and expects the error to show.
 */
package app.synotia.tv.pairing

import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.synotia.tv.R
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.idleMain
import app.synotia.tv.permissions.PermissionsFragment
import app.synotia.tv.screen
import app.synotia.tv.startMainActivity
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Reads a pairing code document as the dashboard sees it. */
    private fun pairingCode(code: String): DocumentSnapshot? {
        // Snapshot callbacks arrive on the main looper, so idleMain below delivers them; latest
        // stays null if none came.
        var latest: DocumentSnapshot? = null
        val document = FirebaseFirestore.getInstance().collection("pairingCodes").document(code)
        val registration = document.addSnapshotListener { snapshot, _ -> latest = snapshot }
        idleMain()
        // The listener is removed so it stops updating latest after this read.
        registration.remove()
        return latest
    }

    @Test
    fun claimedCodeStoresThePairingAndMovesOnToPermissions() {
        // SHA-256("abc") starts ba7816, and 0xba7816 % 1,000,000 is 220438.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        val activity = startMainActivity()
        val view = activity.screen!!.requireView()
        assertEquals("220438", view.findViewById<TextView>(R.id.pairing_code).text.toString())
        assertEquals("pending", pairingCode("220438")!!.getString("status"))
        assertEquals("abc", pairingCode("220438")!!.getString("deviceId"))

        val document = FirebaseFirestore.getInstance().collection("pairingCodes").document("220438")
        // An expired status leaves the fragment in place rather than moving the activity on.
        document.set(mapOf("deviceId" to "abc", "code" to "220438", "status" to "expired"))
        idleMain()
        assertTrue(activity.screen is PairingFragment)

        // set replaces the whole document, so this claim has no deviceId; the stored device id
        // still comes out as the ANDROID_ID value.
        document.set(mapOf("status" to "claimed", "tenantId" to "tenant-1", "tenantSlug" to "al-noor"))
        idleMain()
        val prefs = DevicePrefs(app)
        assertEquals("tenant-1", prefs.tenantId)
        assertEquals("al-noor", prefs.tenantSlug)
        assertEquals("abc", prefs.deviceId)
        assertTrue(activity.screen is PermissionsFragment)
    }

    @Test
    fun codeHeldByAnotherDeviceShowsTheFailure() {
        // SHA-256("def") starts cb8379, which gives 337465.
        FirebaseFirestore.getInstance().collection("pairingCodes").document("337465")
            .set(mapOf("deviceId" to "another-tv", "code" to "337465", "status" to "pending"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "def")
        val error = startMainActivity().screen!!.requireView().findViewById<TextView>(R.id.pairing_error)
        assertEquals(View.VISIBLE, error.visibility)
        // Only part of the message is matched, so the wording around "another device" may change.
        assertTrue(error.text.contains("another device"))
    }
}
