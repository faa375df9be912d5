// Stand-in for the scanner engine's HttpMessage and HttpRequestHeader (not served by any
// registry): a request line with its headers, and a body.
package org.parosproxy.paros.network

import com.galbevio.hste.network.HttpRequestBody
import org.apache.commons.httpclient.URI

class HttpMessage(uri: URI) {
    val requestHeader = HttpRequestHeader(uri)
    val requestBody = HttpRequestBody()
}

class HttpRequestHeader(val uri: URI) {
    private var method = "GET"
    private val headers = linkedMapOf<String, String>()

    var contentLength: Int
        get() = headers["Content-Length"]?.toInt() ?: 0
        set(value) = setHeader("Content-Length", value.toString())

    fun setMethod(method: String) {
        this.method = method
    }

    fun setHeader(name: String, value: String) {
        headers[name] = value
    }

    override fun toString(): String {
        val lines = listOf("$method ${uri.escapedPathQuery ?: "/"} HTTP/1.1") +
            listOfNotNull(uri.host?.let { "Host: $it" }) +
            headers.map { (name, value) -> "$name: $value" }
        return lines.joinToString("\r\n", postfix = "\r\n\r\n")
    }
}
