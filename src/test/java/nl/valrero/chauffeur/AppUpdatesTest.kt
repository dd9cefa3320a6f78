/*
 * Tests update checking end to end. MainActivity is built by Robolectric and checks a feed file
 * that PortalStub serves from a temporary folder. publish writes a release there, and open builds
 * the activity and waits for its first check. Results are read from the settings card script the
 * WebView last evaluated, the banner's visibility, dialogs and toasts. Time moves by idling the
 * main looper for whole minutes, which runs the scheduled rechecks.
 */
package nl.valrero.chauffeur

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub
import stubs.Screen

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A getter, so each use resolves in the current folder; until publish writes the file, the
     * server answers 404 and the check fails.
     */
    private val feed get() = folder.root.resolve("android-release.json")
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val failed = "Controleren lukt nu niet"

    /**
     * Minimum SDK 24 and notes starting "Nieuw"; the download address carries the version name, as
     * the dialog test expects.
     */
    private fun publish(code: Long, name: String) = feed.writeText(
        ReleaseFeed.serialize(AppRelease(code, name, 24, "https://chauffeur.driverportal.example/Chauffeur-App-$name.apk", "Nieuw"))
    )

    private fun open() {
        PortalStub.feed = feed
        PortalStub.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = Screen.webView(activity)
        // The finish callback is called by hand, so AppUpdates draws the settings card and starts
        // its check.
        webView.webViewClient.onPageFinished(webView, webView.url)
        Screen.awaitCheck(webView)
    }

    /**
     * The status is the card's last text; its first is the version line.
     */
    private fun status() = Screen.cardTexts(webView).last()

    private fun banner() = Screen.banner(activity).visibility

    private fun idleAndAwait(minutes: Long) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES)
        Screen.awaitCheck(webView)
    }

    /**
     * The banner's second child holds its buttons: index 0 opens the release dialog and index 1
     * hides the banner.
     */
    private fun bannerButton(index: Int) {
        ((Screen.banner(activity).getChildAt(1) as ViewGroup).getChildAt(index)).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * With no feed the first check fails, and the retry 5 minutes later finds 1.7: at 4 minutes it
     * still fails, at 6 it has it. After a success the next check waits 15 minutes, so 1.8 is not
     * seen at 6 + 14 = 20 but is at 22.
     */
    @Test
    fun checksOnOpeningThenAfterFiveMinutesWhenFailedAndFifteenWhenDone() {
        open()
        assertTrue(status().startsWith(failed))
        publish(8, "1.7")
        idleAndAwait(4)
        assertTrue(status().startsWith(failed))
        idleAndAwait(2)
        assertEquals("Versie 1.7 is beschikbaar. Werk bij wanneer u veilig stilstaat.", status())
        publish(9, "1.8")
        idleAndAwait(14)
        assertTrue(status().startsWith("Versie 1.7"))
        idleAndAwait(2)
        assertTrue(status().startsWith("Versie 1.8"))
        val kept = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE).getString("last-release", "")
        assertEquals("1.8", ReleaseFeed.parse(kept!!).versionName)
    }

    @Test
    fun bannerNamesTheReleaseAndLaterHidesItForADay() {
        publish(8, "1.7")
        open()
        assertEquals(View.VISIBLE, banner())
        assertEquals("Versie 1.7 is beschikbaar.", Screen.bannerText(activity))
        bannerButton(1)
        assertEquals(View.GONE, banner())
        // Hidden at 23 hours and shown again at 25: the hide lasts a day.
        idleAndAwait(23 * 60)
        assertEquals(View.GONE, banner())
        idleAndAwait(2 * 60)
        assertEquals(View.VISIBLE, banner())

        // With the feed gone the new activity's check fails, yet the banner shows the release kept
        // from before.
        feed.delete()
        open()
        assertEquals(View.VISIBLE, banner())
    }

    @Test
    fun dialogOpensTheDownloadOrPostpones() {
        publish(8, "1.7")
        open()
        bannerButton(0)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Nieuw"))
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(Uri.parse("https://chauffeur.driverportal.example/Chauffeur-App-1.7.apk"), download.data)

        // From here startActivity fails when no activity resolves the intent, and the app answers
        // with a toast.
        shadowOf(activity.application).checkActivities(true)
        bannerButton(0)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Geen browser gevonden."))

        bannerButton(0)
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(View.GONE, banner())
    }

    @Test
    fun settingsCardOnlyOnPortalPages() {
        open()
        assertEquals("Android-app 1.6", Screen.cardTexts(webView).first())
        // A marker script; after a non-portal page finishes it is still the last one evaluated, so
        // no card was drawn.
        webView.evaluateJavascript("before", null)
        webView.loadUrl("https://example.org/")
        webView.webViewClient.onPageFinished(webView, webView.url)
        assertEquals("before", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun checkCommandOnlyFromATapOnThePortal() {
        open()
        assertTrue(Screen.follow(webView, "valrero-update://check"))
        Screen.awaitCheck(webView)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed))

        publish(8, "1.7")
        // Without a tap, from a subframe, or on another site the command is still consumed but
        // runs no check: half a second later the status still shows the failure and no dialog has
        // opened.
        assertTrue(Screen.follow(webView, "valrero-update://check", gesture = false))
        assertTrue(Screen.follow(webView, "valrero-update://check", mainFrame = false))
        webView.loadUrl("https://example.org/")
        assertTrue(Screen.follow(webView, "valrero-update://check"))
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertTrue(status().startsWith(failed))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        webView.loadUrl(PortalNavigation.PORTAL_URL)
        assertTrue(Screen.follow(webView, "valrero-update://check"))
        Screen.awaitCheck(webView)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
