package com.galbevio.openapi.models

import io.swagger.v3.oas.models.PathItem

/**
 * meta data for a specific path
 */
data class PathMeta(
    val method: PathItem.HttpMethod,
    val path: String,
    val requestSchemaName: String?,
    val responseSchemaName: String?,
)
