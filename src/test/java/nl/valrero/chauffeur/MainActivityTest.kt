/*
 * Robolectric tests of MainActivity's start, link routing and recreation, each on a fresh
 * activity. recreatedAt loads a URL in one activity and runs it through pause, save, stop and
 * destroy into a Bundle. It then builds a second activity from that Bundle and returns the URL
 * that activity loaded.
 */
package nl.valrero.chauffeur

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Screen

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = Screen.webView(activity)

    @Test
    fun startShowsThePortalBelowAHiddenBanner() {
        assertEquals(PortalNavigation.PORTAL_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, Screen.banner(activity).visibility)
    }

    /**
     * False leaves the load to the WebView and starts nothing. A foreign link is kept from the
     * WebView, whose last load stays the portal, and goes out as ACTION_VIEW.
     */
    @Test
    fun portalLinksStayAndOtherLinksOpenTheBrowser() {
        assertFalse(Screen.follow(webView, "https://driverportal.example/ritten/"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(Screen.follow(webView, "https://example.org/route"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://example.org/route"), browser.data)
        assertEquals(PortalNavigation.PORTAL_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun recreationRestoresOnlyATrustedDriverPage() {
        val driverPage = PortalNavigation.PORTAL_URL + "&tab=ritten"
        assertEquals(driverPage, recreatedAt(driverPage))
        // A page on the portal host outside the driver pages falls back to the portal address.
        assertEquals(PortalNavigation.PORTAL_URL, recreatedAt("https://driverportal.example/wp-admin/"))
    }

    private fun recreatedAt(url: String): String? {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.webView(first.get()).loadUrl(url)
        val state = Bundle()
        first.pause().saveInstanceState(state).stop().destroy()
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        return shadowOf(Screen.webView(recreated)).lastLoadedUrl
    }
}
