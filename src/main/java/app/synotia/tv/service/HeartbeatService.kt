/*
 * Runs a started foreground service that reports the device to a server once a minute and keeps a
 * ScreenScheduler in step with the display config the server answers. onCreate goes foreground,
 * builds the scheduler and applies any config stored by an earlier answer, so screen windows hold
 * before the network replies. onStartCommand launches a single beat loop on the main thread. Each
 * beat checks the schedule first, then sends a heartbeat only when both a device id and a tenant
 * id are stored. A 404 answer broadcasts an unlink and stops the service, and onDestroy cancels
 * the loop before releasing the scheduler.
 */
package app.synotia.tv.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.synotia.tv.BuildConfig
import app.synotia.tv.R
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.data.DisplayConfig
import app.synotia.tv.data.HeartbeatApi
import app.synotia.tv.data.HeartbeatRequest
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.Inet4Address

/**
 * Foreground service that reports the device to the server every minute and keeps the screen
 * schedule in step with the display config it answers.
 */
class HeartbeatService : Service() {

    /**
     * The Main dispatcher keeps the loop and every scheduler call on the main thread, and
     * cancelling this scope in onDestroy ends the loop at its next suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val gson = Gson()
    /**
     * The delay starts after a beat ends, so beats are 60 s apart plus however long a beat takes.
     */
    private val heartbeatIntervalMs = 60_000L
    private lateinit var devicePrefs: DevicePrefs
    /**
     * Assigned in onCreate; onDestroy releases it, so onCreate must have run first.
     */
    private lateinit var scheduler: ScreenScheduler
    private lateinit var api: HeartbeatApi
    /**
     * Null until the first onStartCommand; nothing in this class sets it back to null.
     */
    private var beats: Job? = null

    override fun onCreate() {
        super.onCreate()
        devicePrefs = DevicePrefs(this)
        // On O and later buildNotification creates the channel itself before building, so no
        // channel setup is needed here.
        startForeground(NOTIFICATION_ID, buildNotification())
        scheduler = ScreenScheduler(this)
        // The stored value is the JSON written after a successful beat; replaying it here lets a
        // restart without network keep the last known schedule.
        devicePrefs.lastDisplayConfig?.let {
            scheduler.updateConfig(gson.fromJson(it, DisplayConfig::class.java))
        }
        api = HeartbeatApi.create()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start of an already running service reaches here again; one loop of beats is enough.
        if (beats == null) {
            // The first beat runs as soon as the main thread is free, not after one interval, and
            // each later one follows a delay.
            beats = scope.launch {
                while (isActive) {
                    beat()
                    delay(heartbeatIntervalMs)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation runs onCreate again, which replays the stored config.
        return START_STICKY
    }

    private suspend fun beat() {
        // Runs before the pairing checks, so an unpaired device still follows the stored schedule
        // even though it sends nothing.
        scheduler.checkSchedule()
        // Without either id the beat ends here with no request; the loop still waits and tries
        // again at the next beat.
        val deviceId = devicePrefs.deviceId ?: return
        val tenantId = devicePrefs.tenantId ?: return
        try {
            val response = api.sendHeartbeat(
                HeartbeatRequest(
                    deviceId = deviceId,
                    tenantId = tenantId,
                    appVersion = BuildConfig.VERSION_NAME,
                    androidVersion = Build.VERSION.RELEASE,
                    deviceModel = Build.MODEL,
                    screenState = if (scheduler.isScreenActive) "on" else "off",
                    connectivity = connectivity(),
                    ipAddress = ipAddress()
                )
            )
            // A 404 is not successful, so it must be tested first; any other failing code falls to
            // the else branch and is only logged.
            when {
                // The server no longer knows this device: MainActivity clears the pairing.
                response.code() == 404 -> {
                    // setPackage keeps the broadcast inside this app, and stopSelf leads to
                    // onDestroy, which cancels the loop.
                    sendBroadcast(Intent("app.synotia.tv.DEVICE_UNLINKED").setPackage(packageName))
                    stopSelf()
                }
                // A successful answer without a displayConfig leaves both the scheduler and the
                // stored JSON as they were.
                response.isSuccessful -> response.body()?.displayConfig?.let {
                    scheduler.updateConfig(it)
                    // Written after applying, so the next onCreate replays exactly the config now
                    // in force.
                    devicePrefs.lastDisplayConfig = gson.toJson(it)
                }
                else -> Log.w("HeartbeatService", "Heartbeat failed: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // The next beat tries again.
            Log.w("HeartbeatService", "Heartbeat failed", e)
        }
    }

    /**
     * Ethernet wins when a network has both transports; any other transport, or no active network
     * or capabilities, reports "none".
     */
    private fun connectivity(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            else -> "none"
        }
    }

    /**
     * Takes the first IPv4 address of the active link; a link with only IPv6 addresses, or no
     * active network, gives an empty string.
     */
    private fun ipAddress(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val link = cm.activeNetwork?.let { cm.getLinkProperties(it) } ?: return ""
        return link.linkAddresses.map { it.address }.firstOrNull { it is Inet4Address }?.hostAddress ?: ""
    }

    private fun buildNotification(): Notification {
        // Channels exist only from Android O; creating one again with the same id on a later
        // onCreate does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.heartbeat_notification_title),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.heartbeat_notification_title))
            .setContentText(getString(R.string.heartbeat_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    /**
     * The scope is cancelled before the scheduler is released, so no resumed beat can call a
     * released scheduler.
     */
    override fun onDestroy() {
        scope.cancel()
        scheduler.release()
        super.onDestroy()
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "heartbeat"
    }
}
