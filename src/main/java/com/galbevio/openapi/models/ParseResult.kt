package com.galbevio.openapi.models

import io.swagger.v3.oas.models.OpenAPI

import java.net.URI

/**
 * Parsing result
 */
data class ParseResult(
    val openAPI: OpenAPI,
    val specUri: URI,
    val apiPrefix: String,
    var fromV2: Boolean = false,
    val errors: List<String> = emptyList(),
)
