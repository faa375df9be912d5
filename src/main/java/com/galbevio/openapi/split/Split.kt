/*
 * Splits a parsed OpenAPI spec into smaller specs, one for each group of paths. Groups come from a
 * YAML config file or from prefixGrouping, which buckets paths by the first segment after the API
 * prefix. When a parameter cap is given, prefixGrouping cuts oversized buckets into numbered
 * subgroups through splitGroup. For each group, createSplitResult copies the matching path items
 * and only the component schemas that their operations reference, which the refs walkers at the
 * bottom collect. Operations listed as bad stats are nulled on their path items, and leftover
 * paths go into a "misc" or "other" group.
 */
package com.galbevio.openapi.split

import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.galbevio.openapi.getRef
import com.galbevio.openapi.models.APIGroup
import com.galbevio.openapi.models.COMPONENT_SCHEMA_PATH
import com.galbevio.openapi.models.ParseResult
import com.galbevio.openapi.models.PathStat
import com.galbevio.openapi.models.SplitResult
import com.galbevio.openapi.models.SplitterConfig
import com.galbevio.openapi.parse.pathStats
import com.galbevio.openapi.parse.resolveSchemas
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.parser.ObjectMapperFactory
import java.io.File

/**
 * Jackson reads the YAML file, and the Kotlin module lets it construct the Kotlin SplitterConfig
 * class.
 */
fun parseSplitterConfig(configFile: String): SplitterConfig {
    val mapper = ObjectMapperFactory.createYaml().registerModules(KotlinModule.Builder().build())
    return mapper.readValue(File(configFile), SplitterConfig::class.java)
}

fun prefixGrouping(openApiSpec: OpenAPI, prefix: String, maxParams: Int? = null): SplitterConfig {
    // group by first segment after the prefix
    val paths = openApiSpec.paths.keys
    // The group key is the text between the prefix and the next slash, so with prefix "/api/" the
    // path "/api/users/{id}" gives "users".
    val groups = paths.map { it.split(prefix)[1].split("/")[0] }.toSet()

    // pairing each path stat with its group key
    val pathStats = if (maxParams != null) {
        // Path stats are paired with group keys only when a cap is set; otherwise keyCount stays
        // empty and every group gets totalParams 0.
        pathStats(openApiSpec)
            .map {Pair(it.pathKey?.split(prefix)?.get(1)?.split("/")?.get(0) ?: "",it)
            }
    } else emptyList()

    // Counting params
    val keyCount = pathStats.fold(mutableMapOf<String, Int>()) { acc, pair ->
        acc[pair.first] = (acc[pair.first] ?: 0) + pair.second.paramList.size
        // This sums parameter counts for each group key, so two "users" stats with 3 and 4 params
        // give 7.
        acc
    }

    // Adding group to config by prefix keyword
    val apiGroups = groups.map { g ->
        APIGroup(
            name = g,
            paths = paths.filter { p ->
                p.startsWith("$prefix$g/") || p == "$prefix$g"
            }.toMutableSet(),
            totalParams = keyCount[g] ?: 0
        )
    }.toMutableSet()

    // Splitting big groups into smaller groups by grouping paths
    // This is a terrible solution, but splitting up a path is really hard
    val badStats: MutableSet<PathStat> = mutableSetOf()
    if (maxParams != null) {
        // Groups over the cap are taken out and replaced by whatever splitGroup returns, which may
        // include the shrunken original group.
        val bigGroups = apiGroups.filter { g -> g.totalParams > maxParams }
        apiGroups.removeAll(bigGroups.toSet())
        bigGroups.forEach { bigGroup ->
            val (newGroups, badPathStat) = bigGroup.splitGroup(pathStats, maxParams)

            if (newGroups.isNotEmpty())  apiGroups.addAll(newGroups)
            if (badPathStat.isNotEmpty())  badStats.addAll(badPathStat)
        }
    }
    return SplitterConfig(apiGroups, prefix, badStats)
}

/**
 * Walks this group's path stats in pathKey order and moves paths into subgroups named name_0,
 * name_1 and so on, closing a subgroup when the next stat would push it past max. It mutates the
 * receiver's paths and totalParams as paths leave, and returns the new groups plus the stats that
 * alone exceed max.
 */
fun APIGroup.splitGroup(
    pathStats: List<Pair<String, PathStat>>,
    max: Int
    ): Pair<Set<APIGroup>, Set<PathStat>> {
    val groupStats = pathStats
        .filter { it.first == name }
        .map { it.second }
        .sortedWith(compareBy { it.pathKey })
    val iterator = groupStats.iterator()
    var i = 0
    var sg = APIGroup("${name}_$i", mutableSetOf(), 0)
    // make some smaller groups
    val setOfGroups: MutableSet<APIGroup> = mutableSetOf()
    val listOfErrors: MutableSet<PathStat> = mutableSetOf()
    // The loop stops once the receiver's remaining total fits under max, so the rest stay in the
    // receiver. With max 10 and stats of 4, 5 and 3 (total 12), adding the first stat drops the
    // total to 8 and ends the loop.
    while (iterator.hasNext() && sg.totalParams < max && totalParams > max) {
        val highStat = iterator.next()
        // A stat that exceeds max alone is recorded as an error, and its params are deducted so
        // the loop can still terminate.
        if (highStat.paramList.size > max) {
            // if single path too big, its params leave this group's total
            totalParams -= highStat.paramList.size
            paths.removeAll(sg.paths)
            listOfErrors.add(highStat)
        } else if (highStat.paramList.size + sg.totalParams > max) {
            // finish group
            setOfGroups.add(sg)
            i++
            sg = APIGroup("${name}_$i", mutableSetOf(), 0)
        } else {
            // add path into group
            if (highStat.pathKey != null) {
                sg.paths.add(highStat.pathKey)
            }
            sg.totalParams += highStat.paramList.size
            // The path's params move with it, so only they leave this group's total.
            totalParams -= highStat.paramList.size
            paths.removeAll(sg.paths)
        }
    }

    // The last subgroup is kept only if it received at least one path.
    if (sg.paths.isNotEmpty()) {
        setOfGroups.add(sg)
    }

    // The receiver survives as its own group when some paths were never moved out.
    if (paths.isNotEmpty()) {
        setOfGroups.add(this)
    }
    return Pair(setOfGroups, listOfErrors)
}

fun createSplitResult(
    openApiSpec: OpenAPI,
    apiGroup: APIGroup,
    badStats: Set<PathStat> = mutableSetOf()
    ): SplitResult {
    // gets all paths and path items matching the group's path patterns
    val apiGroupPaths = openApiSpec.paths
        .filter { entry -> apiGroup.paths.any{p ->
            try {
                // Group paths are tried as regexes. A key like "/users/{id}" is not a valid Java
                // regex and throws, so it falls back to exact string equality.
                Regex(p).matches(entry.key)
            } catch (e: Exception) {
                entry.key == p
            }
        } }
        .entries
        .fold(Paths()) { accPaths, entry ->
            accPaths.addPathItem(entry.key, entry.value)
        }

    val apiGroupSpec = OpenAPI().paths(apiGroupPaths)
    val apiGroupComponentsKeys = mutableSetOf<String>()
    apiGroupSpec.paths.forEach { (name, pItem) ->
        pItem.readOperationsMap()
            .forEach { (method, op) ->
                if (!badStats.any {it.pathKey == name && it.method == "$method"}) {
                    apiGroupComponentsKeys.addAll(op.requestSchemaRefs())
                    apiGroupComponentsKeys.addAll(op.responseSchemaRefs())
                } else {
                    pItem.operation(method, null)
                }
    }
    }
    // if an id in a component schema references another component schema these might
    // not be listed in the apiGroupComponentKeys set
    val apiGroupComponents = Components().securitySchemes(openApiSpec.components?.securitySchemes)
    val schemas = openApiSpec.components?.schemas.orEmpty()
    // resolveSchemas receives the mutable key set, and whatever keys it leaves in that set decide
    // which schemas are copied below.
    resolveSchemas(openApiSpec.components ?: Components(), apiGroupComponentsKeys)

    // Shared component responses are copied whole further down, so the schemas they reference are
    // gathered here and also passed through resolveSchemas.
    val respSchemaIds = openApiSpec.components?.responses?.values?.flatMap { resp ->
        resp.content?.values?.flatMap { mt -> mt.schema?.refs() ?: emptyList() } ?: emptyList()
        } ?: emptyList()
    // A ref matches a schema when it equals COMPONENT_SCHEMA_PATH followed by that schema's name.
    val respSchemas = respSchemaIds.mapNotNull { sid -> openApiSpec.components.schemas.toList()
        .firstOrNull { pair ->
            "$COMPONENT_SCHEMA_PATH${pair.first}" == sid } }
    val tmpComps = Components()
    tmpComps.schemas = respSchemas.toMap()
    resolveSchemas(tmpComps, apiGroupComponentsKeys)
    // This strips the component prefix so refs can be matched against bare schema names.
    val ids = apiGroupComponentsKeys.map { id -> id.replace(COMPONENT_SCHEMA_PATH, "") }

    val apiGroupSchemas = schemas.filter { ids.contains(it.key) }

    apiGroupComponents.schemas(apiGroupSchemas)
    // Parameters, responses and security schemes are copied unfiltered; only schemas are narrowed
    // to the group.
    apiGroupComponents.parameters(openApiSpec.components?.parameters)
    apiGroupComponents.responses(openApiSpec.components?.responses)
    apiGroupSpec.components(apiGroupComponents)

    // copy the remaining global fields
    apiGroupSpec.servers(openApiSpec.servers)
    apiGroupSpec.info(openApiSpec.info)
    apiGroupSpec.extensions(openApiSpec.extensions)
    return SplitResult(apiGroup, apiGroupSpec)
}

/**
 * Returns one SplitResult per group, including any misc or other group, together with the stats of
 * operations too large to fit any group.
 */
fun split(
    result: ParseResult,
    configFile: String? = null,
    maxParams: Int? = null
): Pair<List<SplitResult>, Set<PathStat>> {
    val openApiSpec = result.openAPI
    val apiPrefix = result.apiPrefix

    // maxParams only matters when groups are generated from the prefix, not when a config file
    // supplies them.
    val config = if (configFile != null) {
        parseSplitterConfig(configFile) ?: prefixGrouping(openApiSpec, apiPrefix, maxParams)
    } else {
        prefixGrouping(openApiSpec, apiPrefix, maxParams)
    }

    // Every group is built with the same bad-stat set, so an oversized operation is dropped from
    // whichever group contains its path.
    val splitGroupsResults = config.groups.map {
            apiGroup ->
        createSplitResult(openApiSpec, apiGroup, config.badStats)
    }.toMutableList()


    // Make a group for the remaining paths not belonging to a group
    val remainingSpecs = if (configFile == null) {
        // If auto-generated group, paths with group of 1 should be put together in other
        val miscPaths = splitGroupsResults.filter { it.openAPI.paths.size == 1 }
        // remove misc from groups
        splitGroupsResults.removeAll(miscPaths)

        // create group with remaining single paths as misc
        if (miscPaths.isNotEmpty()) {
            // In auto mode, groups whose spec ended up with exactly one path are merged into a
            // single "misc" group.
            val otherAPIGroups = APIGroup(
                "misc",
                miscPaths.flatMap { r -> r.openAPI.paths.keys }.toMutableSet()
            )
            listOf(createSplitResult(openApiSpec, otherAPIGroups, config.badStats))
        } else emptyList()
    } else {
        // For user-defined group, leave unmatched paths in other
        // list all path keys not used by any group
        val otherPaths = openApiSpec.paths.keys.filter { p ->
            splitGroupsResults.none { it.openAPI.paths.keys.contains(p) }
        }
        // In config mode, a path counts as used when any group's built spec contains it, so regex
        // matches are included.
        if (otherPaths.isNotEmpty()) {
            val otherAPIGroups = APIGroup("other", otherPaths.toMutableSet())
            listOf(createSplitResult(openApiSpec, otherAPIGroups, config.badStats))
        } else emptyList()
    }

    // Named groups come first, followed by at most one misc or other group.
    return Pair((splitGroupsResults + remainingSpecs) , config.badStats)

}

// -------------------------------------------------------------------------
// --- TOOLS FOR SPLIT
// -------------------------------------------------------------------------
fun Operation.requestSchemaRefs(): Set<String> {
    // Only a parameter schema's own top-level ref is taken, while request body schemas are walked
    // fully through refs().
    val ret = mutableSetOf<String?>()
    parameters?.forEach { p ->
        if (p.schema.getRef() != null) {
            ret.add(p.schema.getRef())
        }
    }
    requestBody?.content?.forEach { (_, mt) ->
        if (mt.schema == null) return@forEach
        ret.addAll(mt.schema.refs())
    }
    return ret.filterNotNull().toSet()
}

/**
 * Parameter refs are collected here too, so the union with requestSchemaRefs has no duplicates.
 * For each response, only the inline content schemas are walked.
 */
fun Operation.responseSchemaRefs(): Set<String> {
    val ret = mutableSetOf<String?>()
    parameters?.forEach { p ->
        if (p.schema.getRef() != null) {
            ret.add(p.schema.getRef())
        }
    }
    responses.values.filterNotNull().forEach { r ->
        r.content?.forEach { (_, mt) ->
            if (mt.schema == null) return@forEach
            ret.addAll(mt.schema.refs())
        }
    }
    return ret.filterNotNull().toSet()
}

/**
 * Collects $ref strings reachable through inline subschemas without following the refs themselves,
 * so cycles between component schemas cannot cause endless recursion.
 */
fun <T> Schema<T>.refs(): Set<String>{
    val ret = mutableSetOf<String?>()
    if (getRef() != null)
        ret.add(getRef())
    // When items carries a ref, only that ref is taken and the item schema is not descended into.
    if (items?.getRef() != null)
        ret.add(items.getRef())
    else {
        ret.addAll(items?.refs() ?: emptyList())
    }
    allOf?.let { list ->
        ret.addAll(list.flatMap { it?.refs() ?: emptyList() })
    }
    anyOf?.let { list ->
        ret.addAll(list.flatMap { it?.refs() ?: emptyList() })
    }
    oneOf?.let { list ->
        ret.addAll(list.flatMap { it?.refs() ?: emptyList() })
    }
    properties?.let { props ->
        ret.addAll(props.values.flatMap { it.refs() })
    }
    contentSchema?.let { content ->
        ret.addAll(content.refs())
    }
    (additionalProperties as? Schema<*>)?.let { values ->
        ret.addAll(values.refs())
    }
    return ret.filterNotNull().toSet()
}
