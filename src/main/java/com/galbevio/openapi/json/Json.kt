/*
 * Writes the OpenAPI model of a SplitResult as a pretty-printed JSON file, using swagger's JSON
 * mapper with Java time support, enum toString output, inclusion rules and mix-ins that drop
 * extension maps and some Schema properties.
 */
package com.galbevio.openapi.json

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.galbevio.openapi.models.SplitResult

import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.parser.ObjectMapperFactory

import java.io.File
import java.io.FileOutputStream

/**
 * The file is outputDir/prefix + group name + suffix + .json, so "out", "v1-" and group "users"
 * give out/v1-users.json; the directory must already exist, and an existing file is overwritten.
 */
fun writeSplitResultFile(outputDir: String, result: SplitResult, prefix: String = "", suffix: String = "") {
    val mapper = ObjectMapperFactory.createJson()
    mapper.registerModule(JavaTimeModule())
    // The swagger enums give their spec value ("form", "apiKey") by toString, as swagger's own
    // mapper writes them.
    mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
    mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT)
    // Mix-ins attach their @JsonIgnore getters to these swagger classes, so those properties are
    // left out.
    mapper.addMixIn(Schema::class.java, OASSchemaMixIn::class.java)
    mapper.addMixIn(ApiResponse::class.java, OASApiExtensionsMixIn::class.java)
    mapper.addMixIn(Operation::class.java, OASApiExtensionsMixIn::class.java)
    mapper.addMixIn(OpenAPI::class.java, OASApiExtensionsMixIn::class.java)
    mapper
        .writer(DefaultPrettyPrinter())
        .writeValue(
            FileOutputStream(File("$outputDir/$prefix${result.apiGroup.name}$suffix.json")),
            result.openAPI
        )
}
