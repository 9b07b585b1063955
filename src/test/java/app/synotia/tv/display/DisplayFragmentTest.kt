/*
 * With a paired, set-up device, MainActivity opens DisplayFragment, which loads a tenant page into
 * a WebView it creates inside a container. The first test follows that WebView through its life.
 * It checks the URL built from tenantSlug and deviceId and the default name, then that
 * HeartbeatService is started. The offline overlay shows for main-frame errors only and clears
 * when a page finishes. Reloads come from the 30 s retry and from a regained network, and a new
 * WebView replaces the old one after a render crash and again after two hours. The second test
 * covers how the screen parameter is chosen.
 */
package app.synotia.tv.display

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.synotia.tv.R
import app.synotia.tv.data.DevicePrefs
import app.synotia.tv.idleMain
import app.synotia.tv.pairAndSetUp
import app.synotia.tv.screen
import app.synotia.tv.service.HeartbeatService
import app.synotia.tv.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisplayFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = DevicePrefs(app)

    @Before
    fun pairedAndSetUp() {
        pairAndSetUp(prefs)
        // The slug becomes the t query parameter of every loaded URL.
        prefs.tenantSlug = "al-noor"
    }

    /**
     * Only isForMainFrame differs between the two calls below, and it alone decides whether the
     * overlay shows.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://tvdisplay.example/display")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showsTheTenantPageAndFallsBackToTheOfflineOverlay() {
        // The space and slash show the query encoding: "tv 1/a" becomes tv+1%2Fa in the expected
        // URL.
        prefs.deviceId = "tv 1/a"
        val view = startMainActivity().screen!!.requireView()
        val container = view.findViewById<FrameLayout>(R.id.webview_container)
        val overlay = view.findViewById<View>(R.id.offline_overlay)
        val webView = container.getChildAt(0) as WebView
        val url = "https://tvdisplay.example/display?t=al-noor&screen=tv+1%2Fa"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // No mosqueName is stored in this test, so the default name is shown.
        assertEquals("Synotia", view.findViewById<TextView>(R.id.mosque_name).text.toString())
        assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val client = shadowOf(webView).webViewClient
        // A failing sub-resource leaves the overlay hidden; only the main-frame error below shows
        // it and hides the WebView.
        client.onReceivedError(webView, request(mainFrame = false), null)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, webView.visibility)

        // The 30 s retry reloads once a network with internet is there.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability before the wait, so the retry finds
        // a network to reload on.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        // Loading about:blank first means the page URL showing again afterwards proves a fresh
        // reload.
        webView.loadUrl("about:blank")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // A regained network reloads at once.
        webView.loadUrl("about:blank")
        // Calls every registered network callback directly, as the system would when a network
        // comes back.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleMain()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        client.onPageFinished(webView, url)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        // The replacement WebView goes into the container and loads the same URL once the main
        // looper has run.
        client.onRenderProcessGone(webView, null)
        idleMain()
        val recycled = container.getChildAt(0) as WebView
        assertNotSame(webView, recycled)
        assertEquals(url, shadowOf(recycled).lastLoadedUrl)

        // Two hours of looper time swap the WebView again even though nothing failed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(2))
        assertNotSame(recycled, container.getChildAt(0))
    }

    @Test
    fun screenParameterFallsBackToAndroidIdAndIsDroppedWithoutEither() {
        // A stored mosqueName replaces the default name in the header.
        prefs.mosqueName = "Al-Noor Mosque"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-7")
        val view = startMainActivity().screen!!.requireView()
        val webView = view.findViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertEquals("https://tvdisplay.example/display?t=al-noor&screen=android-7", shadowOf(webView).lastLoadedUrl)
        assertEquals("Al-Noor Mosque", view.findViewById<TextView>(R.id.mosque_name).text.toString())

        // With neither a device id nor an ANDROID_ID, the screen parameter is left out and only t
        // remains.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val bare = startMainActivity().screen!!.requireView()
            .findViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertEquals("https://tvdisplay.example/display?t=al-noor", shadowOf(bare).lastLoadedUrl)
    }
}
