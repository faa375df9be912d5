/*
 * Prefix of OpenAPI references that point at component schemas.
 */
package com.galbevio.openapi.models

const val COMPONENT_SCHEMA_PATH = "#/components/schemas/"
