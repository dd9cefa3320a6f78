package nl.valrero.chauffeur

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PortalNavigationTest {
    @Test
    fun onlyThePortalHostStaysInTheApp() {
        assertTrue(PortalNavigation.staysInApp("HTTPS", "DriverPortal.example"))
        assertTrue(PortalNavigation.staysInApp("http", "driverportal.example"))
        assertFalse(PortalNavigation.staysInApp("https", "driverportal.example.org"))
        assertFalse(PortalNavigation.staysInApp("ftp", "driverportal.example"))
        assertFalse(PortalNavigation.staysInApp(null, null))
    }

    @Test
    fun onlyTrustedDriverPagesAreRestored() {
        assertTrue(PortalNavigation.canRestoreDriverPage(PortalNavigation.PORTAL_URL))
        assertTrue(PortalNavigation.canRestoreDriverPage("https://driverportal.example:443/index.php?a=1&sani_easy_rental_portal=driver"))
        assertTrue(PortalNavigation.canRestoreDriverPage("https://driverportal.example/sani-easy-rental-driver/"))
        listOf(
            "http://driverportal.example/?sani_easy_rental_portal=driver",
            "https://evil.example/?sani_easy_rental_portal=driver",
            "https://driverportal.example:8443/?sani_easy_rental_portal=driver",
            "https://user@driverportal.example/?sani_easy_rental_portal=driver",
            "https://driverportal.example/wp-admin/?sani_easy_rental_portal=driver",
            "https://driverportal.example/?sani_easy_rental_portal=admin",
            "https://driverportal.example/?sani_easy_rental_portal=driver&sani_easy_rental_portal=admin",
            "https://driverportal.example/",
            null,
        ).forEach { assertFalse(it, PortalNavigation.canRestoreDriverPage(it)) }
    }
}
