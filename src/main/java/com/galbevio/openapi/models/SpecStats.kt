/*
 * Immutable value bundling per-path statistics with three integer summary figures.
 */
package com.galbevio.openapi.models

data class SpecStats(
    val pathStats : List<PathStat>,
    val paths: Int,
    val max: Int,
    val total: Int
)
