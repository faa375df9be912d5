/*
 * Parses OpenAPI or Swagger specs, from a location or from raw text, into a ParseResult, and
 * derives request statistics for each operation. parseSpec and parseContent build parse options
 * and run each registered parser extension in turn until one yields a model. They then pass that
 * result to parseFromResult, which throws ParsingException when no model was produced and
 * otherwise computes the shared path prefix. pathStats turns the model into request models, builds
 * an HttpMessage for each and counts the parameters found by the JSON, URL-path and URL-query
 * variants. resolveSchemas keeps widening a set of component schema keys until a pass finds no new
 * references.
 */
package com.galbevio.openapi.parse

import com.galbevio.hste.extension.openapi.converter.swagger.SwaggerConverterFactoryImpl
import com.galbevio.hste.extension.openapi.generators.Generators
import com.galbevio.hste.extension.openapi.network.RequestModel
import com.galbevio.hste.model.DefaultValueGenerator
import com.galbevio.hste.network.HttpRequestBody
import com.galbevio.openapi.getRef
import com.galbevio.openapi.models.COMPONENT_SCHEMA_PATH
import com.galbevio.openapi.models.ParseResult
import com.galbevio.openapi.models.ParsingException
import com.galbevio.openapi.models.PathMeta
import com.galbevio.openapi.models.PathStat
import com.galbevio.openapi.models.SchemeType
import com.galbevio.openapi.models.SpecStats
import com.galbevio.openapi.split.refs
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.converter.SwaggerConverter
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.net.URI
import org.parosproxy.paros.Constant
import org.parosproxy.paros.core.scanner.VariantJSONQuery
import org.parosproxy.paros.core.scanner.VariantURLPath
import org.parosproxy.paros.core.scanner.VariantURLQuery
import org.parosproxy.paros.network.HttpMessage

/**
 * parse file with local path or file://
 * */
fun parseSpec(openApiSpecFile: String, resolveFully: Boolean = false): ParseResult {
    // A string without a scheme is treated as a local path and turned into a file URI, so the
    // parser extensions can read it through a URL.
    val specUri = parseUri(openApiSpecFile)

    return parseFromResult(parse(specUri, getParseOptions(resolveFully)), specUri)
}

/***
 * @param parseContent content to be parsed
 */
fun parseContent(parseContent: String, resolveFully: Boolean = false): ParseResult {
    // Raw content has no location, so the result carries an empty URI.
    return parseFromResult(parse(parseContent, getParseOptions(resolveFully)), URI(""))
}

/**
 * The Boolean in the pair tells whether the spec was converted from Swagger v2. When the model is
 * null, every parser message is joined into the exception text.
 */
fun parseFromResult(result: Pair<SwaggerParseResult, Boolean>, specURI: URI): ParseResult {
    val openAPI = result.first.openAPI ?: run {
        val errorMsg = result.first.messages.joinToString(separator = "\n")
        throw ParsingException("$errorMsg")
    }
    val errors = result.first.messages ?: listOf()

    val apiPrefix = pathsPrefix(openAPI.paths.keys.toList())
    return ParseResult(
        openAPI = openAPI,
        specUri = specURI,
        apiPrefix = apiPrefix,
        fromV2 = result.second,
        errors = errors
    )
}

fun specStats(openAPI: OpenAPI): SpecStats {
    val allStats: List<PathStat> = pathStats(openAPI)

    // Sorting by the negated parameter count gives descending order. Only operations with at least
    // 1,000 parameters count as big.
    val bigstats: List<PathStat> = allStats
        .sortedBy { -it.paramList.size }
        .filter { it.paramList.size >= 1_000 }
    // The host comes from the first server entry, so first() throws on an empty server list.
    val hostUrl = openAPI.servers.first().url

    mutableSetOf<String>().apply {
        bigstats.forEach { stats ->
            add(replaceHostUrl(escapeCurlyBrackets(stats.operationModelUrl),hostUrl))
        }
        bigstats.forEach { stats ->
            add(replaceHostUrl(stats.url,hostUrl))
        }
    }
    // These are the operations below the threshold. Each one is printed with its host removed,
    // leaving only the path part of the URL.
    val others = allStats.filter { !bigstats.contains(it) }
    others.forEach {
        println("${it.method}, ${replaceHostUrl(it.url,hostUrl,"")}, ${it.paramList.size}")
    }
    // The paths count is the number of operation stats, not distinct URLs. maxOf throws when there
    // are no stats.
    val pathSizeMap = allStats.map { it.url to it.paramList.size }
    return SpecStats(
        pathStats = allStats,
        paths = pathSizeMap.size,
        max = pathSizeMap.maxOf { it.second },
        total = pathSizeMap.sumOf { it.second }
    )
}

/**
 * segmentSets[i] collects every distinct value seen at segment position i across all paths.
 */
fun pathsPrefix(paths: List<String>): String {
    val segmentSets = ArrayList<MutableSet<String>>()
    paths.forEach { p ->
        p.split("/")
            .forEachIndexed { i, s ->
                if (i > segmentSets.size - 1) {
                    segmentSets.add(i, mutableSetOf(s))
                } else {
                    segmentSets[i].add(s)
                }
            }
    }
    // the prefix is made of the leading segments shared by every path, short of the last segment
    // of the shortest path, so each path goes on past the prefix
    val apiPrefixSize = segmentSets.map { it.size }.takeWhile { it == 1 }.size
        .coerceAtMost((paths.minOfOrNull { it.split("/").size } ?: 1) - 1)
    // Example: "/api/v1/users" and "/api/v1/orders" split into ["", "api", "v1", ...], and the
    // first three segment sets have one value each, so the prefix is "/api/v1/". A single path
    // yields its parent path plus "/", and "/pets" with "/pets/{id}" yields "/", as does an empty
    // list.
    return paths.firstOrNull().orEmpty().split("/").take(apiPrefixSize).joinToString("/") + "/"
}

/**
 * The converter's requestModels and operationModels are read as parallel lists, and the same index
 * pairs a request with its operation.
 */
fun pathStats(openAPI: OpenAPI): List<PathStat> {
    val generator = Generators(DefaultValueGenerator())
    val converter = SwaggerConverterFactoryImpl().createConverter(
        "",
        "",
        openAPI.jsonPretty(),
        generator
    )
    val requestModels = converter.requestModels
    val meta = openAPI.pathMetas()


    return requestModels.mapIndexed { i, r ->
        val operationModel = converter.operationModels[i]
        // The install directory is set before each variant is created.
        Constant.setHsteInstall("/tmp")
        val json: VariantJSONQuery = VariantJSONQuery()
        json.setScanNullValues(false)
        val http = r.asHttpMessage()
        // Only bodies that start with a brace or bracket are given to the JSON variant. Otherwise
        // that variant gets no message.
        when (http.requestBody.isJson()) {
            true -> json.setMessage(http)
            false -> null
        }
        val path = VariantURLPath()
        path.setMessage(http)
        val query = VariantURLQuery()
        query.setMessage(http)

        // The size is the header text length in characters plus the body length.
        val requestSize = http.requestHeader.toString().length.toLong() + http.requestBody.length()
        val params = json.paramList + path.paramList + query.paramList
        // The first path meta of this method whose path is a suffix of the operation path is used,
        // so overlapping suffixes can pick the wrong entry.
        val pm = meta.find { it.method.name == r.method.name && operationModel.path.endsWith(it.path) }
        PathStat(
            method = r.method.toString(),
            url = r.url.toString(),
            operationModelUrl = operationModel.path,
            paramList = params,
            requestSizeBytes = requestSize,
            requestSchema = pm?.requestSchemaName,
            responseSchema = pm?.responseSchemaName,
            pathKey = pm?.path
        )
    }
}

/**
 * Keys in the set carry the COMPONENT_SCHEMA_PATH prefix and are compared with it stripped. Each
 * pass adds the references found inside the matched schemas. The function recurses until a pass
 * adds nothing. Example: if A refers to B, the first pass adds B, the second resolves B, and the
 * third stops.
 */
fun resolveSchemas(components: Components, apiGroupComponentsKeys: MutableSet<String>) {
    val contSize = apiGroupComponentsKeys.size
    components.schemas
        ?.forEach { entry ->
            if (apiGroupComponentsKeys.any { it.replace(COMPONENT_SCHEMA_PATH, "") == entry.key }) {
                val ids = mutableSetOf<String>()
                val scheme = SchemeType(entry.key, entry.value)
                resolveUniqueTypes(scheme, ids)
                apiGroupComponentsKeys.addAll(ids)
            }
        }
    if (contSize != apiGroupComponentsKeys.size) resolveSchemas(components, apiGroupComponentsKeys)
}

/**
 * References are always resolved, including request bodies. Full inlining happens only when
 * resolveFully is set.
 */
fun getParseOptions(resolveFully: Boolean = false): ParseOptions {
    val options = ParseOptions()
    options.isResolve = true
    options.isResolveFully = resolveFully
    options.isResolveRequestBody = true
    return options
}

/**
 * The first extension that returns a model wins, and its flag is true only when it is the
 * SwaggerConverter. Messages from the failed attempts are returned only if every extension fails.
 */
fun parse(uri: URI, parseOptions: ParseOptions): Pair<SwaggerParseResult, Boolean> {
    val errors = mutableListOf<String>()
    for (ex in OpenAPIV3Parser.getExtensions()) {
        ex.readLocation(uri.toURL().toExternalForm(), null, parseOptions).apply {
            if (openAPI != null) {
                if (ex is SwaggerConverter) {
                    println("Converting to openapi v3")
                }
                return this to (ex is SwaggerConverter)
            }
            errors.addAll(this.messages.orEmpty())
        }

    }
    return SwaggerParseResult().apply { messages = errors } to false
}

/**
 * Works like the URI overload, but hands each extension the text itself.
 */
fun parse(content: String, parseOptions: ParseOptions): Pair<SwaggerParseResult, Boolean> {
    val errors = mutableListOf<String>()
    for (ex in OpenAPIV3Parser.getExtensions()) {
        ex.readContents(content, null, parseOptions).apply {
            if (openAPI != null) {
                if (ex is SwaggerConverter) {
                    println("Converting to openapi v3")
                }
                return this to (ex is SwaggerConverter)
            }
            errors.addAll(this.messages.orEmpty())
        }
    }

    return SwaggerParseResult().apply {
        messages = errors
    } to false
}

/**
 * Walks a schema tree and gathers component ids. Arrays and maps pass their element schema down
 * under the same id. Object properties recurse under the property name as the id. Composed schemas
 * contribute their refs.
 */
fun <T> resolveUniqueTypes(schemeType: SchemeType<T>, ids: MutableSet<String>) {
    when (schemeType.schema) {
        is ArraySchema -> {

            resolveUniqueTypes(schemeType.schema.run {
                SchemeType(
                    schemeType.id,
                    this.items
                )
            }, ids)
        }

        is ObjectSchema -> {
            schemeType.schema.also { obj ->
                obj.properties?.forEach {
                    resolveUniqueTypes(SchemeType(it.key, it.value), ids)
                }

                obj.additionalProperties?.apply {
                   println("add props: $this")
                }
                // Each object schema records its own id, built from the prefix and the current id,
                // after its properties are visited.
                ids.add(COMPONENT_SCHEMA_PATH + schemeType.id)
            }
        }

        is MapSchema -> {
            schemeType.schema.apply {
                // additionalProperties may be a Boolean, so only a schema value is followed.
                if (this.additionalProperties is Schema<*>) {
                    resolveUniqueTypes(
                        SchemeType(
                            schemeType.id,
                            this.additionalProperties as Schema<*>
                        ), ids
                    )
                }
            }
        }

        is ComposedSchema -> {
            ids.addAll(schemeType.schema.refs())

        }

        else -> {
            // Only a bare reference with no type is recorded, and the ref string is added as-is.
            if (schemeType.schema.type == null && !schemeType.schema.getRef().isNullOrEmpty()) {
                schemeType.schema.additionalProperties?.apply {
                   println("add props: $this")
                }
                ids.add(schemeType.schema.getRef()!!)
            }
        }
    }
}

fun parseUri(uriString: String): URI {
    var uri = URI(uriString)
    if (uri.scheme == null) {
        uri = if (!uri.toString().startsWith("/")) URI(System.getProperty("user.dir") + "/" + uri) else uri
        uri = URI("file://" + uri).normalize()
    }
    return uri
}

/**
 * Builds one PathMeta for each HTTP method that has an operation on this path item. The request
 * schema comes from the first content entry, and the response schema only from a 200
 * application/json response. Both names have the component prefix stripped.
 */
fun PathItem.pathMetas(path: String): Set<PathMeta> = listOf(
    this.get to PathItem.HttpMethod.GET,
    this.post to PathItem.HttpMethod.POST,
    this.put to PathItem.HttpMethod.PUT,
    this.patch to PathItem.HttpMethod.PATCH,
    this.delete to PathItem.HttpMethod.DELETE,
    this.head to PathItem.HttpMethod.HEAD,
    this.options to PathItem.HttpMethod.OPTIONS,
    this.trace to PathItem.HttpMethod.TRACE
).filter { it.first != null }
    .map { (op, method) ->
        val requestSchemaName = op?.requestBody?.content?.toList()?.first()?.second?.schema?.getRef()
        val responseSchemaName = op?.responses?.get("200")?.content?.get("application/json")?.schema?.getRef()
        PathMeta(
            method = method,
            path = path,
            requestSchemaName = requestSchemaName?.replace(COMPONENT_SCHEMA_PATH, ""),
            responseSchemaName = responseSchemaName?.replace(COMPONENT_SCHEMA_PATH, "")
        )
    }.toSet()

/**
 * The URL is passed as not escaped. Content-Length is set from the body after the body is
 * assigned, so the header matches it.
 */
fun RequestModel.asHttpMessage(): HttpMessage {
    val u = org.apache.commons.httpclient.URI(this.url, false)
    val httpRequest = HttpMessage(u)
    httpRequest.requestHeader.setMethod(this.method.name)
    this.headers.forEach { header ->
        httpRequest.requestHeader.setHeader(header.name, header.value)
    }
    httpRequest.requestBody.setBody(this.body)
    httpRequest.requestHeader.contentLength = httpRequest.requestBody.length()
    return httpRequest
}

/**
 * The first gives indented JSON and the second compact JSON, both from the swagger core Json
 * mapper.
 */
fun OpenAPI.jsonPretty(): String = io.swagger.v3.core.util.Json.pretty(this)
fun OpenAPI.json(): String = io.swagger.v3.core.util.Json.mapper().writeValueAsString(this)

/**
 * Produces the PathMeta entries of every path, in the order of the paths map.
 */
fun OpenAPI.pathMetas() = this.paths
    .flatMap { entry ->
        entry.value.pathMetas(entry.key)
    }

/**
 * Only the first byte is checked, so a body with leading whitespace, or an empty body, counts as
 * not JSON.
 */
fun HttpRequestBody.isJson(): Boolean {
    val content = this.content
    return content.isNotEmpty() && (content[0] == '{'.code.toByte() || content[0] == '['.code.toByte())
}

/**
 * Backslash-escapes braces, so "/pets/{id}" becomes "/pets/\{id\}".
 */
private fun escapeCurlyBrackets(s: String) = s.replace("{", "\\{").replace("}", "\\}")
/**
 * By default the host is replaced with ".*".
 */
private fun replaceHostUrl(s: String, hostUrl: String, newValue: String=".*") = s.replace(hostUrl, newValue)
