/*
 * Plain JUnit tests, without Robolectric, of the rule objects the app's jobs call. only() checks
 * that a rule accepts each good input and rejects each bad one. It passes the input as the failure
 * message, so a failed case names itself.
 */
package nl.valrero.chauffeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: each holds for its own case and no other. */
class RulesTest {
    private val release = AppRelease(8, "1.7", 24, "https://chauffeur.driverportal.example/Chauffeur-App-1.7.apk", "Nieuw")
    private val portal = "https://driverportal.example"
    private val location = "/sani-easy-rental/v1/driver/location"

    private fun only(rule: (String) -> Boolean, good: List<String>, bad: List<String>) {
        good.forEach { assertTrue(it, rule(it)) }
        bad.forEach { assertFalse(it, rule(it)) }
    }

    @Test
    fun portalNavigation() {
        // Scheme and host match regardless of case; plain http, a longer host and another scheme
        // all leave the app.
        assertTrue(PortalNavigation.staysInApp("HTTPS", "DriverPortal.example"))
        assertFalse(PortalNavigation.staysInApp("http", "driverportal.example"))
        assertFalse(PortalNavigation.staysInApp("https", "driverportal.example.org"))
        assertFalse(PortalNavigation.staysInApp("ftp", "driverportal.example"))
        val driver = "/?sani_easy_rental_portal=driver"
        // Restorable: https on the portal host, port 443 allowed, by the driver query value or the
        // driver path. Refused: http, another host, port 8443, user info, an admin path or value,
        // a second conflicting value and the bare root.
        only(
            PortalNavigation::canRestoreDriverPage,
            listOf("$portal:443/index.php?a=1&sani_easy_rental_portal=driver", "$portal/sani-easy-rental-driver/"),
            listOf(
                "http://driverportal.example$driver", "https://evil.example$driver", "$portal:8443$driver",
                "https://me@driverportal.example$driver", "$portal/wp-admin$driver", "$portal/?sani_easy_rental_portal=admin",
                "$portal$driver&sani_easy_rental_portal=admin", "$portal/",
            ),
        )
    }

    @Test
    fun releaseFeedValidation() {
        assertEquals(release, ReleaseFeed.parse(ReleaseFeed.serialize(release)))
        // validate rejects a first argument of 2 and another package name. The list covers code 0,
        // a suffixed version name, minimum SDK 23, notes of 2_001 characters or with a NUL, and a
        // download on another host.
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validate(2, "nl.valrero.chauffeur", release) }
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validate(1, "nl.valrero.other", release) }
        listOf(
            release.copy(versionCode = 0),
            release.copy(versionName = "1.7-beta", downloadUrl = release.downloadUrl.replace("1.7", "1.7-beta")),
            release.copy(minSdk = 23),
            release.copy(notes = "a".repeat(2_001)),
            release.copy(notes = "a\u0000"),
            release.copy(downloadUrl = "https://evil.example/Chauffeur-App-1.7.apk"),
        ).forEach { bad ->
            assertThrows(bad.toString(), IllegalArgumentException::class.java) { UpdatePolicy.validate(1, "nl.valrero.chauffeur", bad) }
        }
        // read accepts exactly MAX_FEED_BYTES bytes and throws at one more.
        val cap = UpdatePolicy.MAX_FEED_BYTES
        assertEquals(cap, ReleaseBytes.read("a".repeat(cap).byteInputStream()).length)
        assertThrows(IllegalArgumentException::class.java) { ReleaseBytes.read("a".repeat(cap + 1).byteInputStream()) }
    }

    @Test
    fun updateTiming() {
        // isNewer: code 8 over 7 at 24 is newer; against 8 it is not, even at 35; a release
        // needing 30 is not offered at 29.
        assertTrue(UpdatePolicy.isNewer(release, 7, 24))
        assertFalse(UpdatePolicy.isNewer(release, 8, 35))
        assertFalse(UpdatePolicy.isNewer(release.copy(minSdk = 30), 7, 29))
        val day = UpdatePolicy.REMIND_AFTER_MS
        // shouldRemind: with 7 it is true a millisecond after 1_000; with 8 it stays false until
        // REMIND_AFTER_MS has passed since 1_000.
        assertTrue(UpdatePolicy.shouldRemind(release, 7, 1_000, 1_001))
        assertFalse(UpdatePolicy.shouldRemind(release, 8, 1_000, 1_000 + day - 1))
        assertTrue(UpdatePolicy.shouldRemind(release, 8, 1_000, 1_000 + day))
        // due is true when the second value is 0, when the first is below the second (5 against
        // 6), or once the gap reaches the third: 16 − 6 = 10 is due, 15 − 6 = 9 is not.
        assertTrue(UpdatePolicy.due(5, 0, 10))
        assertTrue(UpdatePolicy.due(5, 6, 10))
        assertFalse(UpdatePolicy.due(15, 6, 10))
        assertTrue(UpdatePolicy.due(16, 6, 10))
        // Only the exact command counts: a trailing slash, query, fragment, port, user info,
        // another scheme or plain "::" is refused.
        val check = "valrero-update://check"
        only(
            UpdatePolicy::isCheckCommand,
            listOf(check),
            listOf("$check/", "$check?now", "$check#now", "$check:1", "valrero-update://me@check", "https://check", "::"),
        )
    }

    @Test
    fun gpsPolicy() {
        // Trusted: the REST path, or index.php with the route's slashes encoded. A fragment,
        // query, other route, extra parameter, other host, port, user info or http all fail.
        val rest = "$portal/wp-json$location"
        only(
            GpsPolicy::trustedEndpoint,
            listOf(rest, "$portal/index.php?rest_route=" + location.replace("/", "%2F")),
            listOf(
                "$rest#x", "$rest?x=1", rest.replace("location", "trips"), "$portal/?rest_route=$location&x=1",
                rest.replace("driverportal", "evil"), rest.replace(".example", ".example:8443"),
                rest.replace("//", "//me@"), rest.replace("https", "http"),
            ),
        )
        // portalCookie returns the one portal pair from a header; null, an absent pair, two of
        // them or a line break give null.
        assertEquals("sani_easy_rental_portal=a", GpsPolicy.portalCookie("x=1; sani_easy_rental_portal=a"))
        assertNull(GpsPolicy.portalCookie(null))
        assertNull(GpsPolicy.portalCookie("x=1"))
        assertNull(GpsPolicy.portalCookie("sani_easy_rental_portal=a; sani_easy_rental_portal=b"))
        assertNull(GpsPolicy.portalCookie("sani_easy_rental_portal=a\r\nX: y"))
        // A fix counts from 0 to 90_000 ms old inclusive; a negative age, stamped ahead of the
        // clock, does not.
        assertFalse(GpsPolicy.freshFix(-1))
        assertTrue(GpsPolicy.freshFix(0))
        assertTrue(GpsPolicy.freshFix(90_000))
        assertFalse(GpsPolicy.freshFix(90_001))
    }
}
