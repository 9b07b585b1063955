/*
 * Shows a remote display page in a full-screen WebView and keeps it running unattended, swapping
 * to an offline overlay when the page cannot load. onViewCreated sets everything up: it builds the
 * WebView, ties overlay visibility to the view model's offline flag, loads a URL built from the
 * tenant slug and device id, watches connectivity, and starts a two-hour WebView recycle loop. A
 * main-frame load error marks the screen offline and starts a 30-second retry loop, and a finished
 * page clears that state. All WebView work from runnables and the network callback goes through
 * the main-looper retryHandler, and onDestroyView cancels those runnables and the callback before
 * destroying the WebView.
 */
package app.synotia.tv.display

import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.synotia.tv.BuildConfig
import app.synotia.tv.MainActivity
import app.synotia.tv.R
import java.net.URLEncoder

class DisplayFragment : Fragment() {

    private val viewModel: DisplayViewModel by viewModels()
    private lateinit var webView: WebView
    private lateinit var webViewContainer: FrameLayout
    private lateinit var offlineOverlay: LinearLayout
    private lateinit var mosqueNameText: TextView
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var displayUrl: String? = null
    /**
     * Main-looper handler shared by the retry loop, the recycle loop and the network and
     * render-crash callbacks, so their WebView calls run on the UI thread.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private val retryIntervalMs = 30_000L
    private val recycleIntervalMs = 2 * 60 * 60 * 1000L // 2 hours

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webViewContainer = view.findViewById(R.id.webview_container)
        offlineOverlay = view.findViewById(R.id.offline_overlay)
        mosqueNameText = view.findViewById(R.id.mosque_name)

        val activity = requireActivity() as MainActivity
        val prefs = activity.devicePrefs
        mosqueNameText.text = prefs.mosqueName ?: "Synotia"

        // Enable Chrome DevTools remote debugging in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // Create WebView
        webView = createWebView()
        webViewContainer.addView(webView)

        // The overlay and the WebView are always given opposite visibility. The webView field is
        // read on each change, so a recycled WebView is also covered.
        viewModel.isOffline.observe(viewLifecycleOwner) { offline ->
            if (offline) {
                offlineOverlay.visibility = View.VISIBLE
                webView.visibility = View.GONE
            } else {
                offlineOverlay.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }

        viewModel.setTenantSlug(prefs.tenantSlug)

        viewModel.tenantSlug.observe(viewLifecycleOwner) { slug ->
            if (slug != null) {
                // A stored deviceId is preferred over ANDROID_ID. If both are null or empty, the
                // screen parameter is left out of the URL. The id is URL-encoded so that reserved
                // characters cannot break the query.
                val androidId = prefs.deviceId
                    ?: Settings.Secure.getString(
                        requireContext().contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                displayUrl = if (!androidId.isNullOrEmpty()) {
                    val encodedId = URLEncoder.encode(androidId, "UTF-8")
                    "https://tvdisplay.example/display?t=$slug&screen=$encodedId"
                } else {
                    "https://tvdisplay.example/display?t=$slug"
                }

                // The URL is kept in displayUrl so that the recycle, the retry and the network
                // callback reload the same page.
                webView.loadUrl(displayUrl!!)
            }
        }

        registerNetworkCallback()
        // Schedule periodic WebView recycle (GL state reset)
        retryHandler.postDelayed(recycleRunnable, recycleIntervalMs)
        activity.startHeartbeatService()
    }

    private fun createWebView(): WebView {
        val wv = WebView(requireContext())
        wv.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        wv.keepScreenOn = true
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the page start audio or video without a tap.
            mediaPlaybackRequiresUserGesture = false
            userAgentString = "$userAgentString SynotiaTV/${BuildConfig.VERSION_NAME}"
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView follow the link and true blocks it. Requests
                // with no host are blocked, and because of the suffix match, subdomains of the
                // display host are allowed.
                val host = request?.url?.host ?: return true
                if (host.endsWith("tvdisplay.example")) return false
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures switch to offline, so a failed image or script leaves
                // the page showing.
                if (request?.isForMainFrame == true) {
                    showOffline()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A finished page ends the offline state and cancels any pending retry.
                if (viewModel.isOffline.value == true) {
                    hideOffline()
                }
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                Log.w("SynotiaTV", "WebView render process gone (crashed=${detail?.didCrash()}), recycling")
                // The swap is posted instead of run inside this callback. Returning true tells
                // WebView the loss was handled, so the app process is not killed.
                retryHandler.post { recycleWebView() }
                return true // true = we handled it, don't crash the app
            }
        }

        return wv
    }

    /**
     * Destroy and recreate the WebView to reset its GL state.
     * Also called periodically and on render process crash.
     */
    private fun recycleWebView() {
        Log.i("SynotiaTV", "Recycling WebView (scheduled GL state reset)")
        val oldWebView = webView
        // The old view is detached from the container before it is destroyed, and its replacement
        // is created afterwards.
        webViewContainer.removeView(oldWebView)
        oldWebView.destroy()

        webView = createWebView()
        // Respect current offline state
        if (viewModel.isOffline.value == true) {
            webView.visibility = View.GONE
        } else {
            webView.visibility = View.VISIBLE
        }
        webViewContainer.addView(webView)

        // If no slug has arrived yet, displayUrl is null and the new WebView stays blank.
        displayUrl?.let { webView.loadUrl(it) }
    }

    private val retryRunnable = object : Runnable {
        override fun run() {
            // Reloads only when the screen is still offline and the view model reports a network.
            // Otherwise it reposts itself every 30 s. After a reload, a finished page calls
            // hideOffline, and a failed one calls showOffline, which posts the next retry.
            if (viewModel.isOffline.value == true && viewModel.isNetworkAvailable()) {
                displayUrl?.let { webView.loadUrl(it) }
            } else {
                // Keep retrying
                retryHandler.postDelayed(this, retryIntervalMs)
            }
        }
    }

    private val recycleRunnable = object : Runnable {
        override fun run() {
            recycleWebView()
            retryHandler.postDelayed(this, recycleIntervalMs)
        }
    }

    private fun showOffline() {
        viewModel.setOffline(true)
        // The first retry runs 30 s after the error.
        retryHandler.postDelayed(retryRunnable, retryIntervalMs)
    }

    private fun hideOffline() {
        viewModel.setOffline(false)
        // Removing the pending runnable stops the retry loop.
        retryHandler.removeCallbacks(retryRunnable)
    }

    private fun registerNetworkCallback() {
        connectivityManager = requireContext().getSystemService(ConnectivityManager::class.java)
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // NetworkCallback methods are not called on the main thread, which is why onAvailable
        // posts its reload to retryHandler.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Reloads as soon as an internet-capable network appears, without waiting for the
                // next 30-second retry.
                if (viewModel.isOffline.value == true) {
                    retryHandler.post { displayUrl?.let { webView.loadUrl(it) } }
                }
            }

            override fun onLost(network: Network) {
                // Will be detected by loadUrl error
            }
        }

        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    override fun onDestroyView() {
        // Both loops and the network callback are stopped before the WebView is destroyed, so no
        // queued or incoming work touches it afterwards.
        retryHandler.removeCallbacks(retryRunnable)
        retryHandler.removeCallbacks(recycleRunnable)
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
        connectivityManager = null
        webView.destroy()
        super.onDestroyView()
    }
}
