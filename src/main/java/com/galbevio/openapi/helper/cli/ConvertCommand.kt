/*
 * Reads a spec, possibly from Swagger 2, in the version-3 form that parseSpec returns. It prints
 * the usual parse summary and writes the whole model to a chosen file. It wraps the model in a
 * SplitResult whose group has the output name and an empty set.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.galbevio.openapi.json.writeSplitResultFile
import com.galbevio.openapi.models.APIGroup
import com.galbevio.openapi.models.SplitResult
import com.galbevio.openapi.parse.parseSpec

import java.io.File
import java.util.LinkedHashSet

class ConvertCommand : BaseCliCommand(
    help = "Convert an openapi/swagger specification to version 3 and save as a new file.",
    fileHelpSuffix = "to convert",
) {

  private val outputFilename: String by option(
      "-o",
      "--output-filename",
      help = "The output filename for the converted schema. ie: ./public-api-v3.json").required()

  override fun run() {
    if (baseOption.disableHostVerification) {
      disableTLSHostVerification()
    }

    val result = parseSpec(openApiSpecFile)
    printParseResult(result)
    val openAPI = result.openAPI
    val outputFile = File(outputFilename)
    // Removes the extension to get the group name, so "./public-api-v3.json" becomes
    // "public-api-v3".
    val outName = outputFile.name.replace(".${outputFile.extension}", "")
    // The empty set leaves the group without entries, so the full model is written as a single
    // result.
    val outputResult = SplitResult(APIGroup(outName, LinkedHashSet()), openAPI)

    // A bare filename has no parent directory, so fall back to the current one
    writeSplitResultFile(outputFile.parent ?: ".", outputResult)
  }
}
