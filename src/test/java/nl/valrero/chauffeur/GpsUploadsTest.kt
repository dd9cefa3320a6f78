/*
 * Tests GpsUploads through the object MainActivity registers as the page's bridge, calling its
 * methods directly. Fixes come through Robolectric's LocationManager shadow, and uploads are read
 * from PortalStub.locations as pairs of Cookie header and JSON body. The properties run in order
 * before init, so the activity and its bridge exist before the permission is granted. Each start()
 * later calls update(), which then finds the grant.
 */
package nl.valrero.chauffeur

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.PortalStub
import stubs.Screen

@RunWith(RobolectricTestRunner::class)
class GpsUploadsTest {
    private val endpoint = "https://driverportal.example/wp-json/sani-easy-rental/v1/driver/location"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = Screen.webView(activity)
    private val bridge = shadowOf(webView).getJavascriptInterface("ValreroGps") as GpsUploads

    init {
        PortalStub.start()
        // The upload list lives in a shared object, so each test starts it empty.
        PortalStub.locations.clear()
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
    }

    private fun cookie() = CookieManager.getInstance().setCookie(endpoint, "sani_easy_rental_portal=rit42")

    /** A fix ageMs old, two minutes after the one before; waits until the portal has `uploads` of them. */
    private fun fix(latitude: Double, ageMs: Long = 0, uploads: Int = PortalStub.locations.size) {
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        Screen.gpsFix(activity, latitude, ageMs)
        Screen.awaitUploads(uploads)
    }

    private fun latitudes() = PortalStub.locations.map { JSONObject(it.second).getDouble("latitude") }

    @Test
    fun freshFixGoesToTheEndpointWithOnlyThePortalCookie() {
        cookie()
        CookieManager.getInstance().setCookie(endpoint, "wordpress_logged_in=geheim")
        // Denied at first, so start() asks for the permission; the grant then reaches update()
        // through MainActivity's result handler.
        shadowOf(activity.application).denyPermissions(ACCESS_FINE_LOCATION)
        bridge.start(endpoint, "chauffeur-1")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        fix(52.1, uploads = 1)
        val (sent, body) = PortalStub.locations.single()
        // Of the two cookies set, only the portal one goes along.
        assertEquals("sani_easy_rental_portal=rit42", sent)
        // Accuracy 8.0 is expected written as 8.
        assertEquals("""{"latitude":52.1,"longitude":5.1,"accuracy":8}""", body)
    }

    @Test
    fun choiceIsPerAccountOnByDefaultAndOffSendsNothing() {
        cookie()
        // Account 1 is switched off and sends nothing for the fix at 1.0. Account 2 was never set,
        // counts as on, and uploads 2.0.
        bridge.setEnabled("chauffeur-1", false)
        assertFalse(bridge.isEnabled("chauffeur-1"))
        assertTrue(bridge.isEnabled("chauffeur-2"))
        bridge.start(endpoint, "chauffeur-1")
        fix(1.0)
        bridge.start(endpoint, "chauffeur-2")
        fix(2.0, uploads = 1)
        assertEquals(listOf(2.0), latitudes())

        // On another site both setEnabled and isEnabled go through the page check, and isEnabled
        // reports false.
        webView.loadUrl("https://example.org/")
        bridge.setEnabled("chauffeur-2", false)
        assertFalse(bridge.isEnabled("chauffeur-2"))
    }

    @Test
    fun staleFixOrMissingCookieSendsNothing() {
        // The query form of the endpoint. The fix at 1.0 has no cookie and the one 90_001 ms old
        // is stale, so only 3.0, exactly 90_000 ms old, is uploaded.
        bridge.start("https://driverportal.example/?rest_route=/sani-easy-rental/v1/driver/location", "chauffeur-1")
        fix(1.0)
        cookie()
        fix(2.0, ageMs = 90_001)
        fix(3.0, ageMs = 90_000, uploads = 1)
        assertEquals(listOf(3.0), latitudes())
    }
}
