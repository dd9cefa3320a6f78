/*
 * Decides which URLs the portal may keep loading in the app and whether a URL is the driver
 * landing page that can be reopened. Both checks accept the production HTTPS host, and a
 * local-test branch accepts the scheme, host and port of PORTAL_URL only when LOCAL_TEST is set.
 */
package nl.valrero.chauffeur

import java.net.URI
import java.net.URLDecoder

object PortalNavigation {
    val PORTAL_URL = "https://driverportal.example/?sani_easy_rental_portal=driver"
    val LOCAL_TEST = false

    /**
     * Port and path are not checked here, so any page on the production host returns true.
     */
    fun staysInApp(scheme: String?, host: String?): Boolean {
        if (
            LOCAL_TEST &&
            scheme == "http" &&
            host == URI(PORTAL_URL).host
        ) {
            return true
        }
        return scheme.equals("https", ignoreCase = true) &&
            host.equals("driverportal.example", ignoreCase = true)
    }

    /**
     * Returns false for a null or unparsable URL, because any exception from parsing or decoding
     * is caught.
     */
    fun canRestoreDriverPage(url: String?): Boolean =
        try {
            val current = URI(url.orEmpty())
            // Collects every decoded value of the sani_easy_rental_portal parameter, keeping
            // repeats; with no query the list is empty.
            val portalValue = current.rawQuery
                ?.split('&')
                ?.mapNotNull { parameter ->
                    val parts = parameter.split('=', limit = 2)
                    val name = URLDecoder.decode(parts[0], "UTF-8")
                    if (name == "sani_easy_rental_portal") {
                        // A bare name with no equals sign counts as an empty value, so
                        // ?sani_easy_rental_portal yields [""] and fails the driver test.
                        URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                    } else {
                        null
                    }
                }
                .orEmpty()
            // When the parameter is present, it must appear exactly once with the value driver, so
            // passing it twice fails; when it is absent, only the driver path qualifies.
            val driverPage = if (portalValue.isNotEmpty()) {
                portalValue == listOf("driver")
            } else {
                current.path in listOf(
                    "/sani-easy-rental-driver",
                    "/sani-easy-rental-driver/",
                )
            }
            val rootPage = current.path in listOf(
                "",
                "/",
                "/index.php",
                "/sani-easy-rental-driver",
                "/sani-easy-rental-driver/",
            )
            // A port of -1 means none was written, so both the default port and an explicit 443
            // pass.
            val productionPage =
                current.scheme.equals("https", ignoreCase = true) &&
                    current.host.equals("driverportal.example", ignoreCase = true) &&
                    (current.port == -1 || current.port == 443)
            val localTestPage = LOCAL_TEST && run {
                val approved = URI(PORTAL_URL)
                current.scheme == approved.scheme &&
                    current.host == approved.host &&
                    current.port == approved.port
            }
            val trustedPage = productionPage || localTestPage
            // URLs with user info before the host are refused even when the host matches.
            trustedPage &&
                current.rawUserInfo == null &&
                rootPage &&
                driverPage
        } catch (_: Exception) {
            false
        }
}
