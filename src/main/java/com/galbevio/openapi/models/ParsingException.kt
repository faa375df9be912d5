/*
 * Exception that carries only a message string, with no cause.
 */
package com.galbevio.openapi.models

class ParsingException(msg: String) : Exception(msg)
