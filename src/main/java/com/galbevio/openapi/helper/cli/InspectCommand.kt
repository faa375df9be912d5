/*
 * Parses a spec and prints its summary. Statistics from specStats are printed only when the flag
 * is set.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.galbevio.openapi.parse.parseSpec
import com.galbevio.openapi.parse.specStats

class InspectCommand : BaseCliCommand(
    help = "Parse and print out basic information about an openapi/swagger specification file.",
    fileHelpSuffix = "to inspect",
) {

  private val withStats: Boolean by option(help = "Print out complexity statistics.").flag()

  override fun run() {
    if (baseOption.disableHostVerification) {
      disableTLSHostVerification()
    }

    // Only this command passes resolveFully to parseSpec. Resolving nested refs makes the later
    // statistics reflect deep object complexity.
    val result = parseSpec(openApiSpecFile, baseOption.resolveFully)
    printParseResult(result)
    if (withStats) {
      val stats = specStats(result.openAPI)
      println(stats)
    }
  }
}
