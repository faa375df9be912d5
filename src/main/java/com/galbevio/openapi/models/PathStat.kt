package com.galbevio.openapi.models

import org.parosproxy.paros.core.scanner.NameValuePair

/**
 * Statistics on paths
 */
data class PathStat(
    val method: String,
    val url: String,
    val operationModelUrl: String,
    val paramList: List<NameValuePair>,
    val requestSizeBytes: Long,
    val requestSchema: String?,
    val responseSchema: String?,
    val pathKey: String?,
)
