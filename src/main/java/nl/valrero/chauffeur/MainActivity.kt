/*
 * Hosts the portal in a WebView below the update banner and wires both helpers to it. Each link
 * the page follows goes first to AppUpdates as a possible update command, then to
 * PortalNavigation, and otherwise out to another app. Each finished page lets AppUpdates redraw
 * its settings. GpsUploads is registered as the page's bridge before the first load, and resume,
 * pause and destroy are passed on to the helpers.
 */
package nl.valrero.chauffeur

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the driver portal in a WebView with the update banner above it. Portal links stay in the
 * WebView; any other link opens in the phone's browser.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var appUpdates: AppUpdates
    private lateinit var webView: WebView
    private lateinit var gpsUploads: GpsUploads

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appUpdates = AppUpdates(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // valrero-update addresses are always consumed, whether or not they check.
                    if (appUpdates.handleCommand(view.url, request.url, request.isForMainFrame, request.hasGesture())) {
                        return true
                    }
                    // Returning false lets the WebView load the link itself. The command check
                    // must come first: an update address is not https, so this test would send it
                    // out to another app.
                    if (PortalNavigation.staysInApp(request.url.scheme, request.url.host)) return false
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }

                override fun onPageFinished(view: WebView, url: String?) = appUpdates.renderSettings()
            }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(appUpdates.banner)
                // A height of 0 with weight 1 gives the WebView all the height the banner leaves.
                addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            },
        )
        appUpdates.attach(webView)
        gpsUploads = GpsUploads(this, webView)
        // Registered before loadUrl, so the first page already finds the bridge.
        webView.addJavascriptInterface(gpsUploads, "ValreroGps")
        // After recreation only a trusted driver page comes back; anything else starts at the portal.
        val restored = savedInstanceState?.getString("url")?.takeIf(PortalNavigation::canRestoreDriverPage)
        webView.loadUrl(restored ?: PortalNavigation.PORTAL_URL)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null url is stored as null, which brings the next start back to the portal.
        outState.putString("url", webView.url)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is cancelled, starts nothing; any grant lets
        // update() start listening.
        if (PackageManager.PERMISSION_GRANTED in grantResults) gpsUploads.update()
    }

    override fun onResume() {
        super.onResume()
        appUpdates.onResume()
    }

    override fun onPause() {
        appUpdates.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        appUpdates.close()
        gpsUploads.close()
        super.onDestroy()
    }
}
