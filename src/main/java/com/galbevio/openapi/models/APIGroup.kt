/*
 * Named, mutable group of API paths with a parameter count.
 */
package com.galbevio.openapi.models

data class APIGroup(var name: String, var paths: MutableSet<String>, var totalParams: Int = 0)
