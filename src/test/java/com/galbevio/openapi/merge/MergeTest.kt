/*
 * Checks spec merging both through the CLI merge command and directly through mergeSpecs on models
 * built in code. The CLI test checks the duplicate messages printed and that a path defined in
 * more than one input ends up with the methods and parameters of each. The direct tests give each
 * input a different part of the same operation or component, leaving the others unset, and check
 * that the merged result keeps every part any input set. Here a later input with a null or empty
 * part does not erase an earlier one.
 */
package com.galbevio.openapi.merge

import com.galbevio.openapi.helper.cli.keys
import com.galbevio.openapi.helper.cli.readJson
import com.galbevio.openapi.helper.cli.resource
import com.galbevio.openapi.helper.cli.runCli
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.headers.Header
import io.swagger.v3.oas.models.links.Link
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import io.swagger.v3.oas.models.security.SecurityScheme
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MergeTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `merge writes every path, method and schema of all the given specs`() {
        val out = runCli(
            "merge", resource("merge/a.yaml"), resource("merge/b.yaml"), resource("merge/c.json"),
            "-o", "$dir", "-f", "all.json"
        )
        // Duplicates are reported on standard output, not raised, and merging carries on.
        assertTrue(out.contains("Duplicate path found for /items"), out)
        assertTrue(out.contains("Duplicate request body found for ItemBody"), out)
        val merged = readJson(dir.resolve("all.json").toFile())
        assertEquals(setOf("/items", "/health", "/orders"), merged["paths"].keys())
        val items = merged["paths"]["/items"]
        // The /items path present in more than one input holds the methods from all of them, each
        // with its own parameters.
        assertEquals(setOf("get", "post"), items.keys())
        assertEquals("limit", items["get"]["parameters"][0]["name"].asText())
        assertEquals("dryRun", items["post"]["parameters"][0]["name"].asText())
        assertEquals(setOf("Item", "Order"), merged["components"]["schemas"].keys())
    }

    @Test
    fun `merging one operation keeps the parameters, request body and response content and description of each`() {
        // Puts the operation under GET /x with the response as its 200 entry.
        fun spec(operation: Operation, response: ApiResponse) = OpenAPI().paths(
            Paths().addPathItem("/x", PathItem().get(operation.responses(ApiResponses().addApiResponse("200", response))))
        )
        val withBody = spec(Operation().requestBody(RequestBody().content(Content())), ApiResponse().description("ok"))
        val withParameter = spec(
            Operation().addParametersItem(Parameter().name("q").`in`("query")),
            ApiResponse().description("ok").content(Content().addMediaType("application/json", MediaType()))
        )
        // This parameter has the same name as the query one but a different location, so both must
        // survive the merge.
        val bare = spec(Operation().addParametersItem(Parameter().name("q").`in`("header")), ApiResponse())
        // Has components but no paths, so mergeSpecs must cope with an input that has no paths.
        val componentsOnly = OpenAPI().components(Components().addSchemas("S", Schema<Any>()))

        val merged = mergeSpecs(listOf(withBody, withParameter, bare, componentsOnly))
        val get = merged.paths["/x"]!!.get
        // Both q parameters are kept, in input order, because they differ by location.
        assertEquals(listOf("q" to "query", "q" to "header"), get.parameters.map { it.name to it.`in` })
        // The description set by the first two inputs survives the third input's empty response.
        assertEquals("ok", get.responses["200"]!!.description)
        // The request body comes only from the first input; the later inputs have none.
        assertNotNull(get.requestBody)
        // The response content comes only from the second input.
        assertEquals(setOf("application/json"), get.responses["200"]!!.content.keys)
        assertEquals(setOf("S"), merged.components.schemas.keys)
    }

    @Test
    fun `merging duplicate components keeps the header maps, link parameters and extensions of each`() {
        fun spec(header: Header, link: Link, body: RequestBody, scheme: SecurityScheme) = OpenAPI().components(
            Components().addHeaders("H", header).addLinks("L", link).addRequestBodies("B", body).addSecuritySchemes("S", scheme)
        )
        val first = spec(
            Header().content(Content().addMediaType("text/plain", MediaType())), Link(),
            RequestBody().content(Content()), SecurityScheme().extensions(mutableMapOf<String, Any>("x-a" to 1))
        )
        val second = spec(
            Header().examples(mapOf("e" to Example())), Link().parameters("id", "\$response.body#/id"),
            RequestBody().content(Content()).extensions(mutableMapOf<String, Any>("x-b" to 2)), SecurityScheme()
        )
        val merged = mergeSpecs(listOf(first, second)).components
        // The header's content comes from the first input and its examples from the second, so
        // both parts end up on one header.
        assertEquals(setOf("text/plain"), merged.headers["H"]!!.content.keys)
        assertEquals(setOf("e"), merged.headers["H"]!!.examples.keys)
        assertEquals(setOf("id"), merged.links["L"]!!.parameters.keys)
        // The request body's extensions come only from the second input.
        assertEquals(mapOf<String, Any>("x-b" to 2), merged.requestBodies["B"]!!.extensions)
        // The security scheme's extensions come only from the first input, and the second input's
        // scheme, which has none, does not clear them.
        assertEquals(mapOf<String, Any>("x-a" to 1), merged.securitySchemes["S"]!!.extensions)
    }
}
