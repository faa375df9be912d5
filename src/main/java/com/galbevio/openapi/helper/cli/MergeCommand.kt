/*
 * Parses each input spec in command-line order, merges them into one OpenAPI model, then re-parses
 * the merged JSON and writes it to the output file. The first spec is the openApiSpecFile argument
 * from BaseCliCommand, and it is followed by the extra positional arguments. Any TLS host
 * verification change is made before the first parseSpec call, so it applies to every spec read.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.galbevio.openapi.merge.mergeSpecs
import com.galbevio.openapi.parse.json
import com.galbevio.openapi.parse.parseContent
import com.galbevio.openapi.parse.parseSpec
import io.swagger.v3.oas.models.OpenAPI
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class MergeCommand :
    BaseCliCommand(
        help = "Merge multiple api specs into  one",
        fileHelpSuffix = "to merge"
    ) {
    val outputDirectory: String by option(
        "-o",
        "--output-directory",
        help = "Output directory of merged spec."
    ).default(".")

    val outputFile: String by option(
        "-f", "--output-file",
        help = "Name of the file to output merged specs."
    ).default("openapi.json")

    val openApiSpecFiles: List<String> by argument(
        name = "List of open api specs to merge.",
        help = "Space separated list of open api specs to merge."
    ).multiple()

    override fun run() {
        val outputDir = Path.of(outputDirectory)
        // The output directory is created before any parsing, so it still exists if a later step
        // fails. createDirectories also creates any missing parent directories.
        if (!Files.exists(outputDir)) {
            Files.createDirectories(Path.of(outputDirectory))
        }
        // This has to run before parseSpec, because inputs may be fetched over HTTPS.
        if (baseOption.disableHostVerification) {
            disableTLSHostVerification()
        }

        // Specs are merged in the order given on the command line, the first one first.
        val results = mutableListOf<OpenAPI>()
        (listOf(openApiSpecFile) + openApiSpecFiles).forEach { openApiSpecFile ->
            println("Reading this file $openApiSpecFile")
            // Passes true as the flag that SplitCommand fills from baseOption.resolveFully.
            val result = parseSpec(openApiSpecFile, true)
            printParseResult(result)
            results.add(result.openAPI)
        }
        val mergeResult = mergeSpecs(results)
        // Re-parse the merged spec so it is validated before being written out
        val finalOpenApi = parseContent(mergeResult.json(), true)
        printParseResult(finalOpenApi)

        // The output path is built by plain string joining, so "-o out -f api.json" writes to
        // out/api.json.
        File("$outputDirectory/$outputFile").writeText(finalOpenApi.openAPI.json())
    }
}
