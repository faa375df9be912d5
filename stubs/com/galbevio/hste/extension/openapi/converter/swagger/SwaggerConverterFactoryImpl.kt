// Stand-in for the scanner engine's OpenAPI converter (not served by any registry): parses a
// definition and builds, for each operation of each path, a request with generated values.
package com.galbevio.hste.extension.openapi.converter.swagger

import com.galbevio.hste.extension.openapi.generators.Generators
import com.galbevio.hste.extension.openapi.network.HttpHeaderField
import com.galbevio.hste.extension.openapi.network.RequestModel
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions

class SwaggerConverterFactoryImpl {
    fun createConverter(scheme: String, host: String, definition: String, generators: Generators) =
        SwaggerConverter(scheme, host, definition, generators)
}

/** path is the base URL followed by the path template, its braces kept. */
data class OperationModel(val path: String, val method: PathItem.HttpMethod)

/** requestModels and operationModels are index-aligned, one entry per operation. */
class SwaggerConverter(scheme: String, host: String, definition: String, private val generators: Generators) {
    val operationModels = mutableListOf<OperationModel>()
    val requestModels = mutableListOf<RequestModel>()

    init {
        val options = ParseOptions().apply { isResolve = true }
        val openAPI = OpenAPIV3Parser().readContents(definition, null, options).openAPI
        // The base URL is scheme://host when both are given, else the spec's first server URL
        val baseUrl = if (scheme.isNotEmpty() && host.isNotEmpty()) "$scheme://$host" else openAPI.servers?.firstOrNull()?.url ?: ""
        openAPI.paths?.forEach { (path, item) ->
            item.readOperationsMap().forEach { (method, op) ->
                val params = (op.parameters.orEmpty() + item.parameters.orEmpty()).distinctBy { it.name to it.`in` }
                val template = baseUrl + path
                operationModels.add(OperationModel(template, method))
                requestModels.add(request(template, method, params, op.requestBody?.content, openAPI.components))
            }
        }
    }

    private fun request(
        template: String,
        method: PathItem.HttpMethod,
        params: List<Parameter>,
        content: Map<String, MediaType>?,
        components: Components?,
    ): RequestModel {
        val values = params.associateWith { text(generators.value(it, components)) }
        var url = template
        values.filterKeys { it.`in` == "path" }.forEach { (p, v) -> url = url.replace("{${p.name}}", v) }
        val query = values.filterKeys { it.`in` == "query" }.entries.joinToString("&") { (p, v) -> "${p.name}=$v" }
        if (query.isNotEmpty()) url += "?$query"
        val headers = values.filterKeys { it.`in` == "header" }.map { (p, v) -> HttpHeaderField(p.name, v) }.toMutableList()
        // The body is JSON generated from a JSON media type's schema; other media types give none
        val json = content?.entries?.firstOrNull { it.key.contains("json") }
        val body = json?.let { Json.mapper().writeValueAsString(generators.value(it.value.schema, components)) } ?: ""
        if (json != null) headers.add(HttpHeaderField("Content-Type", json.key))
        return RequestModel(url, method, headers, body)
    }

    private fun text(value: Any?): String = when (value) {
        null -> ""
        is Collection<*> -> value.joinToString(",")
        else -> value.toString()
    }
}
