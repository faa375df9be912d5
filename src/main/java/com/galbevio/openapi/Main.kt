/*
 * Exposes the raw `$ref` of a Schema and a PathItem, or null when unset.
 */
package com.galbevio.openapi

import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Schema

fun <T> Schema<T>.getRef(): String? {
  if (`$ref` != null) {
    return `$ref`
  }

  return null
}

val PathItem.ref: String?
  get() {
    if (`$ref` != null) {
      return `$ref`
    }

    return null
  }
