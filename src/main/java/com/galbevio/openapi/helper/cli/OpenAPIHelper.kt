/*
 * Root Clikt command that groups the merge and split subcommands.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.core.CliktCommand

class OpenAPIHelper : CliktCommand(help = "A tool for helping manage large openapi/swagger specifications") {
    override fun run() {
    }
}
