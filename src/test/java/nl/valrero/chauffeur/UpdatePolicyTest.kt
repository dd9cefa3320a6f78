package nl.valrero.chauffeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val release = AppRelease(8, "1.7", 24, "https://chauffeur.driverportal.example/Chauffeur-App-1.7.apk", "Nieuw")
    private val day = UpdatePolicy.REMIND_AFTER_MS

    @Test
    fun validateRefusesAnyFeedOutsideTheRules() {
        assertEquals(release, UpdatePolicy.validate(1, "nl.valrero.chauffeur", release))
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validate(2, "nl.valrero.chauffeur", release) }
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validate(1, "nl.valrero.other", release) }
        listOf(
            release.copy(versionCode = 0),
            release.copy(versionName = "1.7-beta", downloadUrl = "https://chauffeur.driverportal.example/Chauffeur-App-1.7-beta.apk"),
            release.copy(minSdk = 23),
            release.copy(notes = "a".repeat(2_001)),
            release.copy(notes = "a\u0000"),
            release.copy(downloadUrl = "https://evil.example/Chauffeur-App-1.7.apk"),
        ).forEach { bad ->
            assertThrows(bad.toString(), IllegalArgumentException::class.java) {
                UpdatePolicy.validate(1, "nl.valrero.chauffeur", bad)
            }
        }
    }

    @Test
    fun newerRemindAndDueRules() {
        assertTrue(UpdatePolicy.isNewer(release, 7, 24))
        assertFalse(UpdatePolicy.isNewer(release, 8, 35))
        assertFalse(UpdatePolicy.isNewer(release.copy(minSdk = 30), 7, 29))

        assertTrue(UpdatePolicy.shouldRemind(release, 7, 1_000, 1_001))
        assertFalse(UpdatePolicy.shouldRemind(release, 8, 1_000, 1_000 + day - 1))
        assertTrue(UpdatePolicy.shouldRemind(release, 8, 1_000, 1_000 + day))

        assertTrue(UpdatePolicy.due(5, 0, 10))
        assertTrue(UpdatePolicy.due(5, 6, 10))
        assertFalse(UpdatePolicy.due(15, 6, 10))
        assertTrue(UpdatePolicy.due(16, 6, 10))
    }

    @Test
    fun onlyThePlainCheckAddressIsACommand() {
        assertTrue(UpdatePolicy.isCheckCommand("valrero-update://check"))
        listOf(
            "valrero-update://check/", "valrero-update://check?now", "valrero-update://check#now",
            "valrero-update://check:1", "valrero-update://me@check", "valrero-update://other", "https://check", "::",
        ).forEach { assertFalse(it, UpdatePolicy.isCheckCommand(it)) }
    }

    @Test
    fun feedRoundTripsAndIsCappedInSize() {
        assertEquals(release, ReleaseFeed.parse(ReleaseFeed.serialize(release)))
        val cap = UpdatePolicy.MAX_FEED_BYTES
        assertEquals(cap, ReleaseBytes.read("a".repeat(cap).byteInputStream()).length)
        assertThrows(IllegalArgumentException::class.java) { ReleaseBytes.read("a".repeat(cap + 1).byteInputStream()) }
    }
}
