/*
 * Shared base for the subcommands, built on Clikt, that prints help when run with no arguments and
 * shows option defaults in that help. Each subclass gets one positional spec argument and the
 * BaseOption group, and reads both inside run().
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.output.MordantHelpFormatter
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.help
import com.github.ajalt.clikt.parameters.groups.provideDelegate

abstract class BaseCliCommand(
    help: String = "",
    epilog: String = "",
    name: String? = null,
    fileHelpSuffix: String = "",
) : CliktCommand(help, epilog, name, printHelpOnEmptyArgs = true) {

  init {
    context {
      helpFormatter = {
        MordantHelpFormatter(
            context = it,
            showDefaultValues = true,
        )
      }
    }
  }

  /**
   * The help text ends with the subclass's fileHelpSuffix, such as "to convert".
   */
  val openApiSpecFile: String by argument().help("$openAPISpecFileHelp $fileHelpSuffix")

  val baseOption by BaseOption()
}
