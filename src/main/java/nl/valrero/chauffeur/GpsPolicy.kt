package nl.valrero.chauffeur

import java.net.URI
import java.net.URLDecoder

/** Native GPS mag alleen naar één exact endpoint van het portaal. */
object GpsPolicy {
    /** Two minutes between GPS fixes. */
    const val INTERVAL_MS = 2 * 60 * 1_000L

    /**
     * Accepts only https on the exact host, default port, without user info. Null or unparsable
     * input gives false.
     */
    fun trustedPage(url: String?): Boolean = try {
        val parsed = URI(url.orEmpty())
        parsed.scheme == "https" && parsed.host == "driverportal.example" &&
            parsed.port == -1 && parsed.userInfo == null
    } catch (_: Exception) { false }

    fun trustedEndpoint(url: String): Boolean = try {
        val parsed = URI(url)
        // A fragment is rejected. Otherwise accepts the REST path with no query, or / and
        // /index.php whose decoded query is exactly that route. && binds before ||.
        if (!trustedPage(url) || parsed.fragment != null) {
            false
        } else {
            // rest_url en het WordPress-fallbackformaat worden beide exact
            // toegestaan; geen willekeurige rest_route wordt geaccepteerd.
            parsed.path == "/wp-json/sani-easy-rental/v1/driver/location" &&
                parsed.query == null || (
                    (parsed.path == "/" || parsed.path == "/index.php") &&
                        URLDecoder.decode(parsed.rawQuery.orEmpty(), "UTF-8") ==
                        "rest_route=/sani-easy-rental/v1/driver/location"
                )
        }
    } catch (_: Exception) { false }

    /**
     * Returns exactly one portal cookie pair. Returns null when it is missing, duplicated or
     * contains CR/LF.
     */
    fun portalCookie(cookies: String?): String? = cookies
        ?.split(';')
        ?.map(String::trim)
        ?.filter { it.startsWith("sani_easy_rental_portal=") }
        ?.singleOrNull()
        ?.takeUnless { it.contains('\r') || it.contains('\n') }

    /**
     * Inclusive 0..90 000 ms. A negative age is rejected.
     */
    fun freshFix(ageMs: Long): Boolean = ageMs in 0..90_000L
}
