/*
 * Pairs a string id with a swagger Schema of type T.
 */
package com.galbevio.openapi.models

import io.swagger.v3.oas.models.media.Schema

data class SchemeType<T>(val id: String, val schema: Schema<T>)
