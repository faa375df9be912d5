// Stand-in for the scanner engine's NameValuePair and its URL path, URL query and JSON body
// variants (not served by any registry): each variant lists the parameters a scanner would fuzz
// in one part of a request.
package org.parosproxy.paros.core.scanner

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.parosproxy.paros.network.HttpMessage

private val mapper = ObjectMapper()

/**
 * Unlike ZAP's NameValuePair, this stub carries no parameter type, only name, value and position.
 */
data class NameValuePair(val name: String, val value: String?, val position: Int)

/** One parameter per segment of the request path. */
class VariantURLPath {
    var paramList: List<NameValuePair> = emptyList()
        private set

    fun setMessage(msg: HttpMessage) {
        paramList = (msg.requestHeader.uri.path ?: "").split("/").filter { it.isNotEmpty() }
            .mapIndexed { i, segment -> NameValuePair(segment, segment, i) }
    }
}

/** One parameter per name=value pair of the query string. */
class VariantURLQuery {
    var paramList: List<NameValuePair> = emptyList()
        private set

    fun setMessage(msg: HttpMessage) {
        paramList = (msg.requestHeader.uri.escapedQuery ?: "").split("&").filter { it.isNotEmpty() }
            .mapIndexed { i, pair -> NameValuePair(pair.substringBefore("="), pair.substringAfter("=", ""), i) }
    }
}

/** One parameter per leaf value of the JSON body; a null only when null values are scanned. */
class VariantJSONQuery {
    private var scanNullValues = false
    var paramList: List<NameValuePair> = emptyList()
        private set

    fun setScanNullValues(scan: Boolean) {
        scanNullValues = scan
    }

    fun setMessage(msg: HttpMessage) {
        val params = mutableListOf<NameValuePair>()
        leaves(mapper.readTree(msg.requestBody.content), "", params)
        paramList = params
    }

    private fun leaves(node: JsonNode, name: String, params: MutableList<NameValuePair>) {
        when {
            node.isObject -> node.fields().forEach { (key, value) -> leaves(value, key, params) }
            node.isArray -> node.forEach { leaves(it, name, params) }
            node.isNull -> if (scanNullValues) params.add(NameValuePair(name, null, params.size))
            else -> params.add(NameValuePair(name, node.asText(), params.size))
        }
    }
}
