package com.galbevio.openapi.helper.cli

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs the program's main with these arguments and gives what it printed. */
fun runCli(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
        main(arrayOf(*args))
    } finally {
        System.setOut(stdout)
    }
    return out.toString()
}

fun resource(name: String): String = File("src/test/resources/$name").absolutePath

fun readJson(file: File): JsonNode = ObjectMapper().readTree(file)

fun JsonNode.keys(): Set<String> = fieldNames().asSequence().toSet()

class CliTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `inspect reports a v3 spec, and a v2 spec as converted`() {
        val v3 = runCli("inspect", resource("shop.yaml"))
        assertTrue(v3.contains("spec: file://${resource("shop.yaml")}\n"), v3)
        assertTrue(v3.contains("api prefix: /api/v1/\npaths: 6\nrequest/response types: 4\n"), v3)
        val v2 = runCli("inspect", resource("petstore-v2.json"))
        assertTrue(v2.contains("petstore-v2.json (converted to v3.0)"), v2)
        assertTrue(v2.contains("paths: 3\nrequest/response types: 2\n"), v2)
    }

    @Test
    fun `inspect with stats counts path segments, query parameters and JSON body values`() {
        val out = runCli("inspect", "--with-stats", resource("shop.yaml"))
        assertTrue(out.contains("GET, /api/v1/users?limit=1, 4\n"), out)
        // api, v1, users, and id, name, address.street, address.city of the User body
        assertTrue(out.contains("POST, /api/v1/users, 7\n"), out)
        assertTrue(out.contains("DELETE, /api/v1/orders/1, 4\n"), out)
        assertTrue(out.contains("paths=7, max=7, total=28)"), out)
    }

    @Test
    fun `split writes a file per group, single paths in misc, each with the schemas it references`() {
        runCli("split", resource("shop.yaml"), "-o", "$dir")
        assertEquals(setOf("users.json", "orders.json", "misc.json"), dir.toFile().list()!!.toSet())
        val users = readJson(dir.resolve("users.json").toFile())
        assertEquals(setOf("/api/v1/users", "/api/v1/users/{id}"), users["paths"].keys())
        assertEquals(setOf("User", "Address"), users["components"]["schemas"].keys())
        val orders = readJson(dir.resolve("orders.json").toFile())
        assertEquals(setOf("Order", "User", "Address"), orders["components"]["schemas"].keys())
        val misc = readJson(dir.resolve("misc.json").toFile())
        assertEquals(setOf("/api/v1/health", "/api/v1/version"), misc["paths"].keys())
        assertEquals(setOf("Health"), misc["components"]["schemas"].keys())
    }

    @Test
    fun `split with a config writes its groups and the rest in other`() {
        runCli("split", resource("shop.yaml"), "-c", resource("groups.yaml"), "-o", "$dir")
        assertEquals(setOf("people.json", "other.json"), dir.toFile().list()!!.toSet())
        val people = readJson(dir.resolve("people.json").toFile())
        assertEquals(setOf("/api/v1/users", "/api/v1/users/{id}"), people["paths"].keys())
        assertEquals(4, readJson(dir.resolve("other.json").toFile())["paths"].size())
    }
}
