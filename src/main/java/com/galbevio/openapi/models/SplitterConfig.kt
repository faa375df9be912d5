package com.galbevio.openapi.models

/**
 * groups is the set of API groups.
 *
 * prefix is the path prefix, "/" by default.
 *
 * badStats is the set of path stats collected as bad, empty by default.
 */
data class SplitterConfig(
    var groups: MutableSet<APIGroup>,
    var prefix: String = "/",
    var badStats : MutableSet<PathStat> = mutableSetOf()
)
