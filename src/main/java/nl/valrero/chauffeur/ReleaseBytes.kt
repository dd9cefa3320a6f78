/*
 * Reads a whole stream into a UTF-8 string, capping its size at MAX_FEED_BYTES and its total
 * reading time.
 */
package nl.valrero.chauffeur

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal object ReleaseBytes {
    @Throws(IOException::class)
    fun read(input: InputStream): String {
        val body = ByteArrayOutputStream()
        val buffer = ByteArray(2048)
        // Reading gives up after 20 seconds
        val deadline = System.nanoTime() + 20_000_000_000L
        while (true) {
            // Checked before each read, so interruption or an expired deadline ends the loop with
            // IllegalStateException.
            if (Thread.currentThread().isInterrupted || System.nanoTime() >= deadline) {
                throw IllegalStateException("Update check cancelled")
            }
            val read = input.read(buffer)
            if (read == -1) break
            // The cap is checked before writing, so a body of exactly 16 KiB passes and one more
            // byte throws.
            require(body.size() + read <= UpdatePolicy.MAX_FEED_BYTES) { "Release feed too large" }
            body.write(buffer, 0, read)
        }
        return body.toString(Charsets.UTF_8.name())
    }
}
