/*
 * Starts a MockWebServer before each test and stores its base URL in a system property, then
 * clears both after the test. The tests build HeartbeatService with Robolectric and read the
 * heartbeats it posts. The first checks the request body, the notification, and that the answered
 * config is stored and applied. It then checks that a failed beat is logged and that the next
 * minute still beats. The others check that a stored config applies at create with nothing sent
 * while unpaired, and that a 404 answer unlinks the device and stops the service.
 */
package app.synotia.tv.service

import android.app.Notification
import android.os.Looper
import android.provider.Settings
import app.synotia.tv.R
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.data.DisplayConfig
import app.synotia.tv.display.DisplayFragment
import app.synotia.tv.idleMain
import app.synotia.tv.idleUntil
import app.synotia.tv.pairAndSetUp
import app.synotia.tv.pairing.PairingFragment
import app.synotia.tv.screen
import app.synotia.tv.startMainActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeartbeatServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = DevicePrefs(app)
    private val server = MockWebServer()

    @Before
    fun serverOnThisMachine() {
        server.start()
        // Set in @Before, so each test builds the service only after the mock server's URL is in
        // place.
        System.setProperty("synotia.functionsBaseUrl", server.url("/").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("synotia.functionsBaseUrl")
        server.shutdown()
    }

    /**
     * Waits up to 5 s for the next request, and the !! fails the test when none arrives; the body
     * is parsed as a JSON object.
     */
    private fun takeHeartbeat() = server.takeRequest(5, TimeUnit.SECONDS)!!.also {
        assertEquals("/deviceHeartbeat", it.path)
    }.body.readUtf8().let { JsonParser.parseString(it).asJsonObject }

    @Test
    fun beatsReportTheDeviceAndApplyTheAnsweredConfig() {
        prefs.deviceId = "device-1"
        prefs.tenantId = "tenant-1"
        val config = offWindow()
        // The config is wrapped under displayConfig, the field the service reads from a successful
        // answer.
        server.enqueue(MockResponse().setBody("""{"displayConfig":${Gson().toJson(config)}}"""))
        // The first beat goes out without waiting for the interval, so takeHeartbeat below can
        // read it at once.
        val service = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.heartbeat_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))

        val beat = takeHeartbeat()
        assertEquals("device-1", beat["deviceId"].asString)
        assertEquals("tenant-1", beat["tenantId"].asString)
        assertEquals("1.1.16", beat["appVersion"].asString)
        // The first beat is built before any config is applied, so the screen is still reported
        // on.
        assertEquals("on", beat["screenState"].asString)
        // The answer arrives on another thread and is applied on the main thread, so the looper is
        // run until the JSON has been stored.
        idleUntil { prefs.lastDisplayConfig != null }
        assertEquals(config, Gson().fromJson(prefs.lastDisplayConfig, DisplayConfig::class.java))
        idleMain()
        // Checks overlays once the answered config has been applied.
        assertEquals(1, overlays.size)

        server.enqueue(MockResponse().setResponseCode(500))
        // Sixty seconds of looper time run the delay, so the second beat goes out with the applied
        // config now reporting off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("off", takeHeartbeat()["screenState"].asString)
        // A failed beat is tried again at the next one.
        idleUntil { ShadowLog.getLogsForTag("HeartbeatService").any { it.msg == "Heartbeat failed: HTTP 500" } }
        // An empty 200 answer for the third beat shows the loop carried on after the 500.
        server.enqueue(MockResponse())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        takeHeartbeat()
    }

    @Test
    fun storedConfigIsAppliedAtStartAndNothingIsSentUnpaired() {
        prefs.lastDisplayConfig = Gson().toJson(offWindow())
        // No device or tenant id is stored, so beats return before sending, while onCreate still
        // applies the stored config.
        Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        idleMain()
        assertEquals(1, overlays.size)
        // A 500 ms wait with no request confirms that nothing was sent.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun unknownDeviceAnswerUnlinksItAndShowsPairing() {
        prefs.deviceId = "device-1"
        pairAndSetUp(prefs)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "unlinked-tv")
        val activity = startMainActivity()
        assertTrue(activity.screen is DisplayFragment)

        server.enqueue(MockResponse().setResponseCode(404))
        // The 404 leads to the unlink broadcast; the activity then clears the tenant and shows
        // pairing, and the service stops itself.
        val service = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1).get()
        takeHeartbeat()
        idleUntil { activity.screen is PairingFragment }
        assertNull(prefs.tenantId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
