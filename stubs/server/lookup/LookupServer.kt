// Replacement for the outside services that can't be had here: the Sohu `cityjson` and 7654 `v1`
// IP city look-ups (answered from a table of client address to city), the Baidu `geocoder`
// (answered with the city nearest to `location` from a table of city coordinates), and the report
// server (it keeps each report event). The code's fixed addresses reach it through the JVM's proxy
// settings: plain http through the JDK's HTTP server, https through MockWebServer as a CONNECT
// tunnel whose certificate this JVM is made to trust.
package lookup

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class LookupServer(
    private val ipCities: Map<String, String>,
    private val cityLocations: Map<String, Pair<Double, Double>>,
) {
    /** The query fields of every report event received, oldest first. */
    val reports = CopyOnWriteArrayList<Map<String, String>>()

    /** Every look-up request received, as its path and query. */
    val lookups = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val https = MockWebServer()

    val reportURL get() = "http://127.0.0.1:${http.address.port}/report"

    fun start(): LookupServer {
        http.createContext("/") { exchange ->
            val (status, body) = answer(exchange.requestURI, exchange.remoteAddress.address.hostAddress)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()

        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val baidu = HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("api.map.baidu.com").build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(baidu, root.certificate).build()
        https.useHttps(serverCertificates.sslSocketFactory(), true)
        https.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return MockResponse()
                val (status, body) = answer(URI(request.path!!), "")
                return MockResponse().setResponseCode(status).setBody(body)
            }

            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        https.start(0)

        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${http.address.port}")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${https.port}")
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate)
            .addPlatformTrustedCertificates().build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        return this
    }

    fun stop() {
        for (name in listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")) {
            System.clearProperty(name)
        }
        http.stop(0)
        https.shutdown()
    }

    private fun answer(uri: URI, client: String): Pair<Int, String> {
        val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        if (uri.path == "/report") {
            reports += query
            return 200 to "{}"
        }
        lookups += "${uri.path}?${uri.rawQuery.orEmpty()}"
        return when (uri.path) {
            "/cityjson" -> ipCities[client]?.let {
                // Sohu's real reply also carries a cid field. This reply gives only cip and cname.
                200 to "var returnCitySN = " + JSONObject(mapOf("cip" to client, "cname" to it)) + ";"
            } ?: (404 to "")
            "/v1" -> ipCities[client]?.let { 200 to JSONObject(mapOf("ip" to client, "city" to it)).toString() }
                ?: (404 to "")
            "/geocoder" -> {
                val (latitude, longitude) = query.getValue("location").split(",").map { it.toDouble() }
                val city = cityLocations.minByOrNull { (_, at) ->
                    (at.first - latitude) * (at.first - latitude) + (at.second - longitude) * (at.second - longitude)
                }?.key.orEmpty()
                // Baidu's reverse geocoder checks the ak key and also returns the formatted
                // address and further address parts. This answer ignores every parameter except
                // location and gives only the table city nearest to it, which is an empty string
                // when the table is empty.
                200 to JSONObject(mapOf("status" to 0, "result" to mapOf("addressComponent" to mapOf("city" to city)))).toString()
            }
            else -> 404 to ""
        }
    }
}
