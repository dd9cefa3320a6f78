/*
 * One published app build, as parsed, cached and compared by AppUpdates.
 */
package nl.valrero.chauffeur

data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val downloadUrl: String,
    val notes: String,
)
