/*
 * Holds the feed location, size cap and timing intervals, and the rules for whether a fetched
 * release is acceptable, newer or worth a reminder, and whether a URL is the check command.
 */
package nl.valrero.chauffeur

import java.net.URI

object UpdatePolicy {
    const val FEED_URL =
        "https://driverportal.example/wp-content/plugins/rental-portal/assets/" +
            "driver-app/android-release.json"
    const val MAX_FEED_BYTES = 16 * 1024
    const val CHECK_INTERVAL_MS = 15 * 60 * 1000L
    const val RETRY_INTERVAL_MS = 5 * 60 * 1000L
    const val REMIND_AFTER_MS = 24 * 60 * 60 * 1000L

    /**
     * Each failed rule throws IllegalArgumentException; the download URL must be built exactly
     * from versionName.
     */
    fun validate(schemaVersion: Int, packageName: String, release: AppRelease): AppRelease {
        require(schemaVersion == 1 && packageName == "nl.valrero.chauffeur") {
            "Wrong release feed"
        }
        require(release.versionCode in 1..2_100_000_000L)
        require(
            release.versionName.matches(
                Regex("[0-9]+(\\.[0-9]+)*")
            )
        )
        require(release.minSdk in 24..100)
        require(release.notes.length <= 2_000 && '\u0000' !in release.notes)
        require(
            release.downloadUrl ==
                "https://chauffeur.driverportal.example/Chauffeur-App-" +
                release.versionName + ".apk"
        )
        return release
    }

    /**
     * A release that needs a higher SDK than the device has is not offered, whatever its
     * versionCode.
     */
    fun isNewer(release: AppRelease, installed: Long, sdk: Int) =
        release.versionCode > installed && release.minSdk <= sdk

    /**
     * A different version always reminds; the dismissed version reminds again 24 hours after
     * dismissal.
     */
    fun shouldRemind(
        release: AppRelease,
        dismissedVersion: Long,
        dismissedAt: Long,
        now: Long
    ) = release.versionCode != dismissedVersion ||
        due(now, dismissedAt, REMIND_AFTER_MS)

    fun isCheckCommand(url: String): Boolean = try {
        val value = URI(url)
        value.scheme == "valrero-update" &&
            value.host == "check" &&
            value.port == -1 &&
            value.userInfo == null &&
            value.query == null &&
            value.fragment == null &&
            value.path.isNullOrEmpty()
    } catch (_: Exception) {
        false
    }

    /**
     * A zero last time or a clock that moved backwards counts as due; for example, now 1000 and
     * last 5000 give true.
     */
    fun due(now: Long, last: Long, interval: Long) =
        last == 0L || now < last || now - last >= interval
}
