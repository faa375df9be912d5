/*
 * Groups the options shared by every BaseCliCommand subclass. Each is a boolean flag that is false
 * unless given on the command line.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.parameters.groups.OptionGroup
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option

class BaseOption : OptionGroup() {

  /**
   * Commands that read this call disableTLSHostVerification before parsing the spec.
   */
  val disableHostVerification: Boolean by option(
      "-k",
      "--disable-ssl-host-verification",
      help = "Disable SSL hostname verification, useful when your schema is " +
             "hosted locally with self-signed SSL certs.").flag()

  /**
   * Has no explicit names, so Clikt derives "--resolve-fully" from the property name.
   */
  val resolveFully: Boolean by option(help = "Fully resolve nested ref objects " +
                                             "to measure object complexity. " +
                                             "Warning, uses a lot of memory! " +
                                             "Use the split command to break up " +
                                             "a large spec before using this flag.").flag()
}
