// The app's start on this machine: MainActivity launched by Robolectric, the Android host here,
// beside the stand-in portal (PortalStub), printing what the screen shows. The README's start
// command runs it; the test run leaves it out.
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import nl.valrero.chauffeur.MainActivity
import org.json.JSONArray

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
    }
}

/** Reads what MainActivity shows: the banner above the WebView, and the settings card's texts. */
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
}
