// Stand-in for the scanner engine's Generators (not served by any registry): an example value for
// a parameter or schema, following $refs into the components.
package com.galbevio.hste.extension.openapi.generators

import com.galbevio.hste.model.DefaultValueGenerator
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter

class Generators(private val defaults: DefaultValueGenerator) {

    fun value(parameter: Parameter, components: Components?): Any? =
        parameter.example ?: value(parameter.schema, components)

    /**
     * The schema's own value, else one built from its shape: one item for an array, each property
     * for an object. A $ref already being followed gives null, so recursive schemas end.
     */
    fun value(schema: Schema<*>?, components: Components?, seen: Set<String> = emptySet()): Any? {
        if (schema == null) return null
        schema.`$ref`?.let { ref ->
            if (ref in seen) return null
            return value(components?.schemas?.get(ref.substringAfterLast('/')), components, seen + ref)
        }
        return defaults.given(schema)
            ?: schema.items?.let { listOf(value(it, components, seen)) }
            ?: schema.allOf?.let { all ->
                all.map { value(it, components, seen) }.filterIsInstance<Map<*, *>>().fold(mapOf<Any?, Any?>()) { a, b -> a + b }
            }
            ?: (schema.oneOf ?: schema.anyOf)?.firstOrNull()?.let { value(it, components, seen) }
            ?: schema.properties?.mapValues { value(it.value, components, seen) }
            ?: defaults.byType(schema)
    }
}
