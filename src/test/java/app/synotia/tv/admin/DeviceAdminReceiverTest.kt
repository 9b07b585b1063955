/*
 * Checks that the manifest registers DeviceAdminReceiver for the device admin enabled action,
 * guarded by BIND_DEVICE_ADMIN and pointing to the device_admin policy XML in its metadata.
 */
package app.synotia.tv.admin

import android.Manifest
import android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED
import android.app.admin.DeviceAdminReceiver.DEVICE_ADMIN_META_DATA
import android.content.Intent
import android.content.pm.PackageManager
import app.synotia.tv.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAdminReceiverTest {

    @Test
    fun manifestRegistersTheDeviceAdminReceiver() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName)
        // single() fails when no receiver, or more than one, in this package answers the action;
        // GET_META_DATA is needed for metaData to be filled in.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(DeviceAdminReceiver::class.java.name, receiver.name)
        // With this permission set, only a sender holding BIND_DEVICE_ADMIN can deliver broadcasts
        // to the receiver.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DEVICE_ADMIN_META_DATA))
    }
}
