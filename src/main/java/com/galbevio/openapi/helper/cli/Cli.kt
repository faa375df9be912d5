/*
 * Entry point and shared helpers for the command-line tool. main attaches four subcommands to
 * OpenAPIHelper, and each subcommand calls these functions in its run(). printParseResult and
 * printBadStats write summaries to stdout, each ending with a divider line.
 * disableTLSHostVerification changes process-wide HTTPS defaults, so it must run before the spec
 * is fetched. memStr turns byte counts into short readable strings.
 */
package com.galbevio.openapi.helper.cli

import com.github.ajalt.clikt.core.subcommands
import com.galbevio.openapi.models.ParseResult
import com.galbevio.openapi.models.PathStat

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

val openAPISpecFileHelp = "File path or URL of the OpenApi specification"

fun main(args: Array<String>) = OpenAPIHelper()
    .subcommands(SplitCommand(), InspectCommand(), ConvertCommand(), MergeCommand())
    .main(args)

fun printParseResult(result: ParseResult) {
  // Destructuring is by position, so this order must match the component order of ParseResult.
  val (openApi, specUri, apiPrefix, fromV2, errors) = result

  val info = openApi.info
  val extensions = info.extensions
  var v2Msg = ""
  if (fromV2) {
    v2Msg = " (converted to v3.0)"
  }
  println("spec: $specUri$v2Msg")
  println("api prefix: $apiPrefix")
  println("paths: ${openApi.paths.size}")
  // Prints "null" when the spec has no components or schemas section.
  println("request/response types: ${openApi.components?.schemas?.size}")
  // Messages ending in "is unexpected" are dropped from the count and from the list.
  val errorsToPrint = errors.filter { !it.endsWith("is unexpected") }
  if (errorsToPrint.isNotEmpty()) {
    println("There are ${errorsToPrint.size} parsing errors or warnings")
    errorsToPrint.forEach {
      println("  $it")
    }
  }
  println("---------------------------------------------")
}

fun printBadStats(badStats: Set<PathStat>) {
  println("The following paths are greater than the specified max parameter limit")
  badStats.forEach {
    println("${it.method} ${it.pathKey} ${it.paramList.size}")
  }
  println("---------------------------------------------")
}

/**
 * Replaces the JVM-wide HttpsURLConnection defaults, so it affects every later HTTPS connection in
 * the process, not just the spec download.
 */
fun disableTLSHostVerification() {
  // Create a trust manager that does not validate certificate chains
  val trustAllCerts: Array<TrustManager> = arrayOf<TrustManager>(object : X509TrustManager {
    override fun getAcceptedIssuers(): Array<X509Certificate>? {
      return null
    }

    override fun checkClientTrusted(certs: Array<X509Certificate?>?, authType: String?) {}
    override fun checkServerTrusted(certs: Array<X509Certificate?>?, authType: String?) {}
  })

  // Install the all-trusting trust manager
  val sc: SSLContext = SSLContext.getInstance("SSL")
  // Null key managers mean no client certificate is offered.
  sc.init(null, trustAllCerts, SecureRandom())
  HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory())

  // Create all-trusting host name verifier
  val allHostsValid = HostnameVerifier { hostname, session -> true }

  // Install the all-trusting host verifier
  HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid)
}

// Unit suffixes for memStr, one per power of 1024
private val memUnits = listOf("", "k", "m", "g", "t", "p")

// Formats a byte count with a memory unit suffix
fun memStr(bytes: Long, decimals: Int = 2, pos: Int = 0, remainder: Double = 0.0): String {
  // Divides by 1024 once per call, and each step moves one unit along memUnits. For example, 1536
  // recurses with bytes 1, pos 1 and remainder 512. The next call gives 1 + 512/1024 = 1.5, which
  // prints as "1.50k". 500 bytes gives the plain value "500.0".
  return when {
    bytes < 1024 -> {
      val value = bytes + remainder / 1024
      val strValue = if (remainder < 0.1) {
        "$value"
      } else {
        "%.${decimals}f".format(value)
      }
      // pos chooses the suffix, so the recursion depth decides the unit.
      strValue + memUnits[pos]
    }

    else ->
      memStr(
          bytes / 1024,
          decimals = decimals,
          pos = pos + 1,
          remainder = (bytes % 1024).toDouble())
  }
}
