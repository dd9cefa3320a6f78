// The app's start on this machine: MainActivity launched by Robolectric, the Android host here,
// beside the stand-in portal (PortalStub), printing what the screen shows. With -Daccount it also
// plays the portal page's part in a GPS upload. The README's start command runs it; the test run
// leaves it out.
package stubs

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import nl.valrero.chauffeur.GpsUploads
import nl.valrero.chauffeur.MainActivity
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        PortalStub.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = Screen.webView(activity)
        webView.webViewClient.onPageFinished(webView, webView.url)
        Screen.awaitCheck(webView)
        println("Adres: ${webView.url}")
        println("Banner: " + if (Screen.banner(activity).visibility == View.VISIBLE) Screen.bannerText(activity) else "verborgen")
        Screen.cardTexts(webView).forEach { println("Instellingen: $it") }
        val account = System.getProperty("account") ?: return
        // The portal page's part: its cookie and its call on the bridge; then the phone's GPS gives a fix.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CookieManager.getInstance().setCookie(webView.url, "sani_easy_rental_portal=$account")
        val bridge = shadowOf(webView).getJavascriptInterface("ValreroGps") as GpsUploads
        bridge.start("https://driverportal.example/wp-json/sani-easy-rental/v1/driver/location", account)
        println("Locatie delen ($account): " + if (bridge.isEnabled(account)) "aan" else "uit")
        Screen.gpsFix(activity, 52.37)
        Screen.awaitUploads(1)
    }
}

/** Reads what MainActivity shows and plays the phone's part: taps, GPS fixes. */
object Screen {
    private fun root(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    fun banner(activity: Activity) = root(activity).getChildAt(0) as ViewGroup

    fun bannerText(activity: Activity) = (banner(activity).getChildAt(0) as TextView).text.toString()

    fun webView(activity: Activity) = root(activity).getChildAt(1) as WebView

    /** Hands a link to the WebView's client as a tap would; true when the app keeps it from loading. */
    fun follow(webView: WebView, url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        webView.webViewClient.shouldOverrideUrlLoading(
            webView,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = gesture
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            },
        )

    /** Runs the main looper until the update check in flight has answered. */
    fun awaitCheck(webView: WebView) {
        val deadline = System.currentTimeMillis() + 15_000
        do {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        } while (cardTexts(webView).lastOrNull() == "Controleren op updates…" && System.currentTimeMillis() < deadline)
    }

    /** The version and status texts of the last settings card script. */
    fun cardTexts(webView: WebView): List<String> =
        Regex("textContent=(\"(?:[^\"\\\\]|\\\\.)*\");")
            .findAll(shadowOf(webView).lastEvaluatedJavascript.orEmpty())
            .map { JSONArray("[" + it.groupValues[1] + "]").getString(0) }
            .toList()

    /** The phone's GPS hands the app a fix ageMs old. */
    fun gpsFix(activity: Activity, latitude: Double, ageMs: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = 5.1
        location.accuracy = 8f
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        ShadowLooper.idleMainLooper()
    }

    /** Waits until the stand-in portal holds `count` location uploads. */
    fun awaitUploads(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (PortalStub.locations.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }
}
