// Stand-in for the scanner engine's RequestModel (not served by any registry): one request built
// for an operation of the spec.
package com.galbevio.hste.extension.openapi.network

import io.swagger.v3.oas.models.PathItem

data class HttpHeaderField(val name: String, val value: String)

data class RequestModel(
    val url: String,
    val method: PathItem.HttpMethod,
    val headers: List<HttpHeaderField>,
    val body: String,
)
