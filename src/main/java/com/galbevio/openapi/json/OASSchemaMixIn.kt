package com.galbevio.openapi.json

import com.fasterxml.jackson.annotation.JsonIgnore

// Keeps these Schema properties out of the serialized output
abstract class OASSchemaMixIn {
    /**
     * Schema exposes these getters, but written output should keep only the standard schema
     * fields.
     */
    @JsonIgnore
    abstract fun getTypes(): Set<String>

    @JsonIgnore
    abstract fun getExtensions(): Map<String, Any>

    @JsonIgnore
    abstract fun getJsonSchema(): Map<String, Any>
}
