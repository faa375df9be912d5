/*
 * Exercises the command-line entry point end to end: each test calls runCli, which swaps
 * System.out for an in-memory buffer, runs main, restores the real stream and returns what was
 * printed. Tests then check that text, or read back the files main wrote into the JUnit temporary
 * directory with readJson and keys, or reparse them with parseSpec and pathStats. Resource paths
 * are resolved relative to the working directory, so the tests expect to run from the project
 * root. The HTTPS test starts an in-process server on a free port and stops it in a finally block,
 * even when an assertion fails.
 */
package com.galbevio.openapi.helper.cli

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.galbevio.openapi.models.ParsingException
import com.galbevio.openapi.parse.parseSpec
import com.galbevio.openapi.parse.pathStats
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Runs the program's main with these arguments and gives what it printed. */
fun runCli(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Autoflush pushes each println into the buffer, so nothing main printed is still held in the
    // PrintStream when the buffer is read.
    System.setOut(PrintStream(out, true))
    try {
        // The spread copies the vararg into the Array<String> that main takes.
        main(arrayOf(*args))
    } finally {
        // Restoring in finally matters when main throws, as in the HTTPS test, so later tests
        // still print to the real console.
        System.setOut(stdout)
    }
    return out.toString()
}

fun resource(name: String): String = File("src/test/resources/$name").absolutePath

fun readJson(file: File): JsonNode = ObjectMapper().readTree(file)

/**
 * Jackson gives no field names for a non-object node, so this yields an empty set there; key order
 * is dropped.
 */
fun JsonNode.keys(): Set<String> = fieldNames().asSequence().toSet()

class CliTest {
    // JUnit injects a fresh directory before each test, so files written by one test never show up
    // in another's listing.
    @TempDir
    lateinit var dir: Path

    @Test
    fun `inspect reports a v3 spec, and a v2 spec as converted`() {
        val v3 = runCli("inspect", resource("shop.yaml"))
        assertTrue(v3.contains("spec: file://${resource("shop.yaml")}\n"), v3)
        // One string spanning several lines checks both the values and that these lines are
        // printed in this order.
        assertTrue(v3.contains("api prefix: /api/v1/\npaths: 6\nrequest/response types: 4\n"), v3)
        val v2 = runCli("inspect", resource("petstore-v2.json"))
        assertTrue(v2.contains("petstore-v2.json (converted to v3.0)"), v2)
        assertTrue(v2.contains("paths: 3\nrequest/response types: 2\n"), v2)
    }

    @Test
    fun `inspect with stats counts path segments, query parameters and JSON body values`() {
        val out = runCli("inspect", "--with-stats", resource("shop.yaml"))
        // Each line is method, sample URL, count; here the count is 4 for api, v1, users and
        // limit=1.
        assertTrue(out.contains("GET, /api/v1/users?limit=1, 4\n"), out)
        // api, v1, users, and id, name, address.street, address.city of the User body
        assertTrue(out.contains("POST, /api/v1/users, 7\n"), out)
        // 4 again: api, v1, orders and the path value 1; a DELETE has no body values to add.
        assertTrue(out.contains("DELETE, /api/v1/orders/1, 4\n"), out)
        assertTrue(out.contains("paths=7, max=7, total=28)"), out)
        // the POST on /api/v1/users has its own schemas, not those of the GET before it
        val post = pathStats(parseSpec(resource("shop.yaml")).openAPI).single { it.method == "POST" }
        assertEquals("User" to "User", post.requestSchema to post.responseSchema)
    }

    @Test
    fun `convert writes a Swagger 2 spec as OpenAPI 3 that parses with no errors`() {
        val converted = dir.resolve("pets-v3.json").toFile()
        runCli("convert", resource("petstore-v2.json"), "-o", converted.path)
        // An empty error list means the converted output reparses cleanly as a v3 spec.
        assertEquals(emptyList<String>(), parseSpec(converted.path).errors)
        val json = readJson(converted)
        assertEquals("apiKey", json["components"]["securitySchemes"]["key"]["type"].asText())
        assertEquals("form", json["paths"]["/pets"]["get"]["parameters"][0]["style"].asText())
    }

    @Test
    fun `split with max params keeps every group under it and leaves out an operation above it`() {
        // With a limit of 10, the printed line reports the one operation left out and its 12
        // parameters.
        val out = runCli("split", resource("reports.yaml"), "--max-params", "10", "-o", "$dir")
        assertTrue(out.contains("GET /api/v1/jobs/y 12\n"), out)
        val files = dir.toFile().listFiles()!!
        // jobs holds 4 params once y is left out, so it is not split
        assertEquals(setOf("reports_0.json", "reports_1.json", "reports.json", "jobs.json"), files.map { it.name }.toSet())
        // Every written file is reparsed, and its operations' parameter counts summed, to confirm
        // the limit holds per file.
        files.forEach { file ->
            assertTrue(pathStats(parseSpec(file.path).openAPI).sumOf { it.paramList.size } <= 10, file.name)
        }
        // The left-out path remains in jobs.json as an empty object rather than being removed; a
        // missing key would make this line throw.
        assertEquals(0, readJson(dir.resolve("jobs.json").toFile())["paths"]["/api/v1/jobs/y"].size())
    }

    @Test
    fun `a spec served over https with a self-signed certificate is refused, and read with -k`() {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(resource("selfsigned.p12")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        // Only the server's key material is set; it presents the self-signed certificate from the
        // keystore.
        tls.init(keys.keyManagers, null, null)
        // Port 0 lets the system pick a free port, read back from server.address below.
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        val spec = File(resource("shop.yaml")).readBytes()
        // The handler sends the file bytes with their exact length as Content-Length.
        server.createContext("/shop.yaml") { exchange ->
            exchange.sendResponseHeaders(200, spec.size.toLong())
            exchange.responseBody.use { it.write(spec) }
        }
        server.start()
        try {
            val url = "https://localhost:${server.address.port}/shop.yaml"
            // Without -k the certificate is rejected; main throws ParsingException, and its
            // message must name the URL.
            val refused = assertThrows<ParsingException> { runCli("inspect", url) }
            assertTrue(refused.message!!.contains(url), refused.message)
            // With -k the same spec loads, giving the 6 paths the local file gives.
            assertTrue(runCli("inspect", "-k", url).contains("paths: 6\n"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `split writes a file per group, single paths in misc, each with the schemas it references`() {
        runCli("split", resource("shop.yaml"), "-o", "$dir")
        assertEquals(setOf("users.json", "orders.json", "misc.json"), dir.toFile().list()!!.toSet())
        val users = readJson(dir.resolve("users.json").toFile())
        assertEquals(setOf("/api/v1/users", "/api/v1/users/{id}"), users["paths"].keys())
        assertEquals(setOf("User", "Address"), users["components"]["schemas"].keys())
        val orders = readJson(dir.resolve("orders.json").toFile())
        // orders keeps User and Address as well, since the schemas it references bring in the ones
        // they reference in turn.
        assertEquals(setOf("Order", "User", "Address"), orders["components"]["schemas"].keys())
        val misc = readJson(dir.resolve("misc.json").toFile())
        // Paths that form no group of their own are collected in misc.json.
        assertEquals(setOf("/api/v1/health", "/api/v1/version"), misc["paths"].keys())
        assertEquals(setOf("Health"), misc["components"]["schemas"].keys())
    }

    @Test
    fun `split keeps the schemas reached past a media type without one, through oneOf and map values`() {
        runCli("split", resource("media.yaml"), "-o", "$dir")
        val misc = readJson(dir.resolve("misc.json").toFile())
        assertEquals(setOf("Upload", "Receipt", "Folder", "Tag"), misc["components"]["schemas"].keys())
    }

    @Test
    fun `a spec with no components, a longest first path or no paths has a prefix every path goes past`() {
        assertTrue(runCli("inspect", resource("pets.yaml")).contains("api prefix: /\n"))
        runCli("split", resource("pets.yaml"), "-o", "$dir")
        assertEquals(setOf("/pets", "/pets/{id}"), readJson(dir.resolve("pets.json").toFile())["paths"].keys())
        val empty = dir.resolve("empty.yaml").toFile()
        empty.writeText("openapi: 3.0.3\ninfo: {title: Empty, version: '1'}\npaths: {}\n")
        // A spec with no paths still reports the root prefix and a count of 0.
        assertTrue(runCli("inspect", empty.path).contains("api prefix: /\npaths: 0\n"))
    }

    @Test
    fun `split with a config writes its groups and the rest in other`() {
        runCli("split", resource("shop.yaml"), "-c", resource("groups.yaml"), "-o", "$dir")
        assertEquals(setOf("people.json", "other.json"), dir.toFile().list()!!.toSet())
        val people = readJson(dir.resolve("people.json").toFile())
        assertEquals(setOf("/api/v1/users", "/api/v1/users/{id}"), people["paths"].keys())
        // The 4 paths of shop.yaml that no configured group takes go into other.json.
        assertEquals(4, readJson(dir.resolve("other.json").toFile())["paths"].size())
    }
}
