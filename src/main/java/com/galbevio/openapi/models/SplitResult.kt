/*
 * Pairs an APIGroup with a Swagger OpenAPI model as one immutable value.
 */
package com.galbevio.openapi.models

import io.swagger.v3.oas.models.OpenAPI

data class SplitResult(
    val apiGroup: APIGroup,
    val openAPI: OpenAPI
)
