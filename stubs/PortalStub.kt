// Stand-in for the driver portal's server (the WordPress site at driverportal.example), which can't
// be had here. It answers HTTPS on 127.0.0.1:443 with the certificate that android.sh makes; the
// hosts file and trust store that the pom hands the tests make this machine driverportal.example.
// GET on the release feed's path answers the JSON file `feed`; a POST to the location endpoint is
// kept and printed, and answers 200; anything else answers 404.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import nl.valrero.chauffeur.UpdatePolicy

object PortalStub {
    /** The release feed that the portal serves; while it is missing the feed answers 404. */
    @Volatile
    var feed = File(System.getProperty("feed", "stubs/android-release.json"))

    /** Each location upload received: its Cookie header and its body. */
    val locations = CopyOnWriteArrayList<Pair<String?, String>>()

    private const val LOCATION = "/sani-easy-rental/v1/driver/location"

    private val server: HttpsServer by lazy {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/", ::answer)
            start()
        }
    }

    fun start() {
        server
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "GET" && path == URI(UpdatePolicy.FEED_URL).path && feed.isFile) {
                val body = feed.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else if (exchange.requestMethod == "POST" && (path == "/wp-json$LOCATION" ||
                    path in listOf("/", "/index.php") && exchange.requestURI.query == "rest_route=$LOCATION")
            ) {
                val upload = exchange.requestHeaders.getFirst("Cookie") to exchange.requestBody.readBytes().decodeToString()
                locations += upload
                println("Locatie ontvangen: $upload")
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
        } finally {
            exchange.close()
        }
    }
}
