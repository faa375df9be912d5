// Stand-in for the scanner engine's HttpRequestBody (not served by any registry): the request body
// as UTF-8 bytes.
package com.galbevio.hste.network

class HttpRequestBody {
    var content: ByteArray = ByteArray(0)
        private set

    fun setBody(body: String) {
        content = body.toByteArray(Charsets.UTF_8)
    }

    fun length(): Int = content.size
}
