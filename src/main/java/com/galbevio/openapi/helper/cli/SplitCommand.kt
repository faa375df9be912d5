/*
 * Parses one spec and splits it into API groups, either from a YAML config file or automatically
 * by path prefix. The result is passed from parseSpec to split, which returns the groups and
 * whatever could not be placed. Each group is printed as a summary and written as its own file
 * under the output directory. A Swagger v2 input also produces a whole-spec file converted to v3.
 * Unplaced items are reported last.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import com.galbevio.openapi.json.writeSplitResultFile
import com.galbevio.openapi.models.APIGroup
import com.galbevio.openapi.models.SplitResult
import com.galbevio.openapi.parse.parseSpec
import com.galbevio.openapi.split.split
import java.nio.file.Files
import java.nio.file.Path

class SplitCommand : BaseCliCommand(
    help = """Split a specification into groups automatically or via configuration file.

If --config-file is NOT specified the API spec will be automatically grouped on child paths of the api prefix, the api prefix is determined automatically.""",
    epilog = """Example YAML configuration file.

./api-groups.yaml
```
groups:
  - name: scans
    paths:
      - /api/v1/scan/.*
  - name: org and apps
    paths:
      - /api/v1/org/.*
      - /api/v1/app/.*
```
Example usages: 
```
openapi-helper split ./public-api.json
openapi-helper split https://example.com/openapi -c ./api-groups.yaml
```
      """,
    fileHelpSuffix = "to split."
) {

    val configFile: String? by option(
        "-c",
        "--config-file",
        help = "Configuration yaml file describing how to split the API specification."
    )
    val outputDirectory: String by option(
        "-o", "--output-directory",
        help = "Output directory of split API specification files."
    ).default(".")
    val maxParams: Int? by option(
        "--max-params",
        help = "Max params to split on"
    ).int()

    override fun run() {
        if (baseOption.disableHostVerification) {
            disableTLSHostVerification()
        }

        val result = parseSpec(openApiSpecFile, baseOption.resolveFully)
        printParseResult(result)
        // The parse result is destructured by position: the model, an unused second component, the
        // detected API prefix and the v2 flag.
        val (openAPI, _, apiPrefix, fromV2) = result

        // When configFile is null, grouping is automatic. A null maxParams is passed through
        // unchanged.
        val (splitResults, remaining) =
            split(result, configFile, maxParams)

        println("api groups: ${splitResults.size} [$apiPrefix]")
        println("---------------------------------------------")
        val outputDir = Path.of(outputDirectory)
        if (!Files.exists(outputDir)) {
            Files.createDirectories(Path.of(outputDirectory))
        }

        // A Swagger v2 input is also written out as a whole, converted to v3
        if (fromV2) {
            // The group name is the file name with its extension removed, so "./public-api.json"
            // gives "public-api". The group gets an empty path set and wraps the entire converted
            // model, and its file name carries the "--converted-to-v3" suffix.
            Path.of(openApiSpecFile)
                .let { it.toFile().name.replace(".${it.toFile().extension}", "") }
                .let {
                    SplitResult(APIGroup(it, mutableSetOf()), openAPI)
                }
                .let {
                    writeSplitResultFile(outputDir.toString(), it, suffix = "--converted-to-v3")
                }
        }

        splitResults.forEach { splitResult ->
            val name = splitResult.apiGroup.name
            val paths = splitResult.openAPI.paths
            val schemas = splitResult.openAPI.components.schemas

            val grpStr = "group: $name"

            // For named groups, each path loses its "prefix+name" start and is indented by that
            // prefix's length. With apiPrefix "/api/v1/" and name "scan", paths "/api/v1/scan/a"
            // and "/api/v1/scan/b" print as "/api/v1/scan/a" followed by twelve spaces and "/b".
            // The "misc" and "other" groups show full paths with no indent.
            val indent = if (name != "misc" && name != "other") (apiPrefix + name).indices.joinToString("") { " " } else ""
            val pStr = paths.keys.sorted()
                .joinToString("\n$indent") { if (name != "misc" && name != "other") it.replace(apiPrefix + name, "") else it }

            println(grpStr)
            println("paths: ${paths.size}")
            println("request/response types: ${schemas.size}")
            // The first path is printed right after the prefix, and later paths line up under it.
            if (name != "misc" && name != "other") println("$apiPrefix$name$pStr") else println(pStr)
            println("-----------------------------------")
            writeSplitResultFile(outputDir.toString(), splitResult)
        }

        // printBadStats runs only when split left something unplaced.
        if (remaining.isNotEmpty()) {
            printBadStats(remaining)
        }
    }
}
