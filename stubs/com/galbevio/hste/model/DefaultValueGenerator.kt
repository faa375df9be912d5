// Stand-in for the scanner engine's DefaultValueGenerator (not served by any registry): the value
// a schema gives itself, or a plain one for its type.
package com.galbevio.hste.model

import io.swagger.v3.oas.models.media.Schema

class DefaultValueGenerator {
    /** The schema's example, default or first enum value. */
    fun given(schema: Schema<*>): Any? = schema.example ?: schema.default ?: schema.enum?.firstOrNull()

    /** A plain value for a schema of this type, null for an unknown type. */
    fun byType(schema: Schema<*>): Any? = when (schema.type ?: schema.types?.firstOrNull()) {
        "integer" -> 1
        "number" -> 1.5
        "boolean" -> true
        "string" -> "string"
        "object" -> emptyMap<String, Any?>()
        else -> null
    }
}
