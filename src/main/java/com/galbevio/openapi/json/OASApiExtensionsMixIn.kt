/*
 * Jackson mix-in whose @JsonIgnore getter hides extensions from serialized output.
 */
package com.galbevio.openapi.json

import com.fasterxml.jackson.annotation.JsonIgnore

abstract class OASApiExtensionsMixIn {
    @JsonIgnore
    abstract fun getExtensions(): Map<String, Any>
}
