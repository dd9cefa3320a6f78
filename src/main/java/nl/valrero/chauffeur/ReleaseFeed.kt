/*
 * Downloads the release feed over HTTPS, checks its status, content type and size, then parses the
 * JSON into an AppRelease that UpdatePolicy.validate has approved. fetch uses ReleaseBytes for the
 * bounded read and parse to extract the fields. serialize writes the same fields back with a fixed
 * schema version and package name, so its output parses again whenever the release passes
 * validation.
 */
package nl.valrero.chauffeur

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

internal object ReleaseFeed {
    @Throws(IOException::class, JSONException::class)
    fun fetch(): AppRelease {
        // The timestamp query makes each request URL distinct, so caches are bypassed.
        val connection = URL(
            UpdatePolicy.FEED_URL + "?check=" + System.currentTimeMillis()
        ).openConnection() as HttpsURLConnection
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Redirects are not followed, so a 3xx response fails the status check instead of
            // reaching another host.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("User-Agent", "DriverPortalUpdate/1.6")
            require(connection.responseCode == 200) { "Release feed unavailable" }
            require(connection.contentType?.substringBefore(';')?.trim() == "application/json") {
                "Not a release feed"
            }
            // The content length is -1 when the server sends none, which passes here; the streamed
            // read still enforces the cap.
            require(connection.contentLengthLong <= UpdatePolicy.MAX_FEED_BYTES) {
                "Release feed too large"
            }
            connection.inputStream.use { parse(ReleaseBytes.read(it)) }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(JSONException::class)
    fun parse(text: String): AppRelease {
        require(text.toByteArray(Charsets.UTF_8).size <= UpdatePolicy.MAX_FEED_BYTES)
        val json = JSONObject(text)
        return UpdatePolicy.validate(
            json.get("schemaVersion").toString().toInt(),
            json.getString("packageName"),
            AppRelease(
                json.get("versionCode").toString().toLong(),
                json.getString("versionName"),
                json.get("minSdk").toString().toInt(),
                json.getString("downloadUrl"),
                json.optString("notes", "")
            )
        )
    }

    fun serialize(release: AppRelease): String = JSONObject()
        .put("schemaVersion", 1)
        .put("packageName", "nl.valrero.chauffeur")
        .put("versionCode", release.versionCode)
        .put("versionName", release.versionName)
        .put("minSdk", release.minSdk)
        .put("downloadUrl", release.downloadUrl)
        .put("notes", release.notes)
        .toString()
}
