package nl.valrero.chauffeur

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Sends the driver's GPS fixes to the portal's location endpoint while the driver's choice is on.
 * The portal page drives it through its JavaScript bridge; fixes arrive on the main looper and only
 * the upload runs on the single-thread executor.
 */
class GpsUploads(private val activity: AppCompatActivity, private val webView: WebView) {
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    // Written out in full: before Android 11 the other three methods have no default.
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = send(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }
    private var closed = false
    private var endpoint = ""
    private var account = ""

    /** The page hands over its location endpoint and the driver's account. */
    @JavascriptInterface
    fun start(endpoint: String, account: String) {
        onTrustedPage {
            this.endpoint = endpoint
            this.account = account
            update()
        }
    }

    @JavascriptInterface
    fun setEnabled(account: String, enabled: Boolean) {
        onTrustedPage {
            GpsPreferences.set(activity, account, enabled)
            update()
        }
    }

    @JavascriptInterface
    fun isEnabled(account: String): Boolean = onTrustedPage { GpsPreferences.enabled(activity, account) } == true

    /**
     * Listens for fixes every two minutes while the endpoint is trusted and the choice is on, after
     * asking for the location permission when the app lacks it; otherwise stops listening.
     */
    fun update() {
        locationManager.removeUpdates(listener)
        if (closed || !GpsPolicy.trustedEndpoint(endpoint) || !GpsPreferences.enabled(activity, account)) return
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        } else {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, GpsPolicy.INTERVAL_MS, 0f, listener, Looper.getMainLooper(),
            )
        }
    }

    fun close() {
        closed = true
        locationManager.removeUpdates(listener)
        executor.shutdownNow()
    }

    /** The bridge is called off the main thread: the WebView is read on it, and the call counts only on a trusted page. */
    private fun <T> onTrustedPage(block: () -> T): T? {
        val task = FutureTask { if (!closed && GpsPolicy.trustedPage(webView.url)) block() else null }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
        return task.get()
    }

    private fun send(location: Location) {
        val target = endpoint
        val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        // update() listens only for a trusted endpoint with the choice on; each fix must be fresh,
        // and only the one portal cookie goes along.
        if (closed || !GpsPolicy.freshFix(ageMs)) return
        val cookie = GpsPolicy.portalCookie(CookieManager.getInstance().getCookie(target)) ?: return
        val body = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .toString()
        executor.execute {
            // A failed upload is dropped; the next fix tries again.
            runCatching {
                val connection = URL(target).openConnection() as HttpsURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Cookie", cookie)
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }
        }
    }
}
