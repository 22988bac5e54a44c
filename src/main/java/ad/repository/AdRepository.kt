/*
 * Runs GET requests in the background. get applies the caller's block to a fresh HttpRequest on
 * the calling thread. A coroutine on the IO dispatcher then builds the URL, connects and hands a
 * 2xx body to the callback set by then. Other status codes and exceptions are only logged.
 */
package ad.repository

import ad.utils.AdLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 网络请求仓库
 */
object AdRepository {
    val http = HttpClient()
}

/**
 * GET请求：data 作为查询参数，在后台线程执行，成功后把响应交给 then
 */
class HttpClient {
    fun get(block: HttpRequest.() -> Unit) {
        // The block runs before launch, so values such as baseURL are taken at call time.
        val request = HttpRequest().apply(block)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val query = request.data.entries.joinToString("&") {
                    // Keys and values are form-encoded, so a space becomes a plus: posid "p 3"
                    // gives posid=p+3.
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                val url = if (query.isEmpty()) request.baseURL else "${request.baseURL}?$query"
                val connection = URL(url).openConnection() as HttpURLConnection
                // The timeout is in milliseconds and bounds connecting and reading separately, so
                // the default gives ten seconds to each.
                connection.connectTimeout = request.timeout.toInt()
                connection.readTimeout = request.timeout.toInt()
                try {
                    if (connection.responseCode in 200..299) {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        // The callback runs on the IO thread, not the main thread.
                        request.callback?.invoke(HttpResponse(body))
                    } else {
                        AdLog.tag("AdRepository").error("GET %s failed: %d", url, connection.responseCode)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                AdLog.tag("AdRepository").errorWithMessage(e, "GET %s failed", request.baseURL)
            }
        }
    }
}

class HttpRequest {
    var baseURL = ""
    var timeout = 10000L
    var data: Map<String, String> = emptyMap()
    internal var callback: ((HttpResponse) -> Unit)? = null

    fun then(callback: (HttpResponse) -> Unit) {
        this.callback = callback
    }
}

class HttpResponse(val data: String)
