/*
 * Merges a list of swagger-models OpenAPI objects into one. mergeSpecs builds an empty result and
 * passes each input through mergePaths and mergeComponents, which descend through the per-type
 * merge extensions: PathItem, then Operation, then Parameter, RequestBody and ApiResponse, plus
 * one extension for each component kind. Scalar fields are copied through notNullLog, which reads
 * the incoming value by reflection and runs the assignment only when that value is not null.
 * Values with new keys go into the result as the same objects, so a later merge changes objects
 * that still belong to the input specs.
 */
package com.galbevio.openapi.merge

import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.callbacks.Callback
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.headers.Header
import io.swagger.v3.oas.models.links.Link
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.security.SecurityScheme
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KCallable

/**
 * Builds one OpenAPI from several. The first spec supplies specVersion, info and externalDocs, so
 * an empty list throws on openAPIs[0]. Later specs only add paths and components. On a duplicate
 * key the spec merged last wins wherever a field is overwritten.
 */
fun mergeSpecs(openAPIs: List<OpenAPI>) : OpenAPI {

    println("Merging specs")

    // Only the first spec's version, info and externalDocs reach the result. Those fields on later
    // specs are ignored.
    val openAPI = OpenAPI(openAPIs[0].specVersion)
    openAPI.info = openAPIs[0].info

    // The result always has a non-null Paths, which mergePaths relies on when it indexes
    // this.paths in its else branch.
    openAPI.paths = io.swagger.v3.oas.models.Paths()
    // new() ignores its receiver and returns a Components with nine empty maps. The else branches
    // of mergeComponents index those maps without null checks, so they need the maps to be
    // present.
    openAPI.components = Components().new()
    openAPI.externalDocs = openAPIs[0].externalDocs

    // Specs are merged in list order, and the first spec is merged as well. A spec without paths
    // or components adds none.
    openAPIs.forEach {
        it.paths?.let { paths -> openAPI.mergePaths(paths) }
        it.components?.let { components -> openAPI.mergeComponents(components) }
    }

    return openAPI
}

/**
 * Paths are keyed by template string. For example, if spec A has "/pets" with get and spec B has
 * "/pets" with post, the result holds A's PathItem object, which now has both methods.
 */
fun OpenAPI.mergePaths(newPaths: Paths) {
    newPaths.entries.forEach {
        val existingPath = this.paths?.get(it.key)
        // If this.paths were null, the else branch would throw. mergeSpecs sets it first, so the
        // null check only guards the lookup.
        if (this.paths != null && existingPath != null) {
            existingPath.merge(it.value)
            println("Duplicate path found for ${it.key}")
        } else {
            this.paths[it.key] = it.value
        }
    }
}

/**
 * Each method of the incoming item is merged into the receiver's operation when both have it, and
 * taken as it is otherwise.
 */
fun PathItem.merge(newPath: PathItem) {
    if (newPath.get != null) {
        // Operation.merge returns Unit, which is not null. So the run block executes only when the
        // receiver has no get, and the incoming operation is then taken as it is. The seven blocks
        // below follow the same pattern.
        this.get?.merge(newPath.get!!) ?: run {
            this.get = newPath.get
        }
    }
    if (newPath.post != null) {
        this.post?.merge(newPath.post!!) ?: run {
            this.post = newPath.post
        }
    }
    if (newPath.put != null) {
        this.put?.merge(newPath.put!!) ?: run {
            this.put = newPath.put
        }
    }
    if (newPath.delete != null) {
        this.delete?.merge(newPath.delete!!) ?: run {
            this.delete = newPath.delete
        }
    }
    if (newPath.options != null) {
        this.options?.merge(newPath.options!!) ?: run {
            this.options = newPath.options
        }
    }
    if (newPath.head != null) {
        this.head?.merge(newPath.head!!) ?: run {
            this.head = newPath.head
        }
    }
    if (newPath.patch != null) {
        this.patch?.merge(newPath.patch!!) ?: run {
            this.patch = newPath.patch
        }
    }
    if (newPath.trace != null) {
        this.trace?.merge(newPath.trace!!) ?: run {
            this.trace = newPath.trace
        }
    }
}

/**
 * Parameters are matched by name and `in`, so a header and a query parameter of the same name
 * stay two parameters.
 */
fun Operation.merge(newOperation: Operation) {
    newOperation.parameters?.forEach { newParam ->
        val existingParam = parameters?.firstOrNull { it.name == newParam.name && it.`in` == newParam.`in` }
        if (existingParam != null) {
            existingParam.merge(newParam)
        } else {
            this.addParametersItem(newParam)
        }
    }

    // The incoming requestBody is merged into the receiver's, or taken when the receiver has none.
    newOperation.requestBody?.let { newRequestBody ->
        this.requestBody?.merge(newRequestBody) ?: run {
            this.requestBody = newRequestBody
        }
    }

    // responses
    // The responses on both operations must be non-null. Response codes already present are merged
    // in place, and new codes are added as they are.
    newOperation.responses.entries.forEach {
        val existingResponse = this.responses[it.key]
        if (existingResponse != null) {
            // A null response value under an existing code throws here.
            existingResponse.merge(it.value!!)
        } else {
            this.responses[it.key] = it.value
        }
    }
}

/**
 * Each non-null incoming field overwrites the receiver's. When called from Operation.merge, name
 * and in already match, so those two assignments change nothing. From mergeComponents the match is
 * by map key only, so they can differ.
 */
fun Parameter.merge(newParameter: Parameter) {
    newParameter::schema notNullLog { this.schema = newParameter.schema }
    newParameter::name notNullLog {this.name = newParameter.name}
    // Incoming content entries replace entries with the same media type and keep the others.
    newParameter::content notNullLog {this.content.putAll(newParameter.content)}
    newParameter::`in` notNullLog {this.`in` = newParameter.`in`}
    newParameter::required notNullLog {this.required = newParameter.required}
    newParameter::description notNullLog {this.description = newParameter.description}
    newParameter::example notNullLog {this.example = newParameter.example}
}

/**
 * description is taken only when the incoming one is not null. For content and headers, the
 * incoming map is put into an existing map, and replaces the map only when the receiver has none.
 */
fun ApiResponse.merge(newApiResponse: ApiResponse) {
    newApiResponse::description notNullLog { this.description = newApiResponse.description }

    newApiResponse::content notNullLog {
        this.content?.putAll(newApiResponse.content) ?: run { this.content = newApiResponse.content }
    }

    newApiResponse::headers notNullLog {
        this.headers?.putAll(newApiResponse.headers) ?: run { this.headers = newApiResponse.headers }
    }

    newApiResponse::`$ref` notNullLog {this.`$ref` = newApiResponse.`$ref`}
}

fun RequestBody.merge(newRequestBody: RequestBody) {
    // No null check applies here, so both request bodies must have content. Incoming media types
    // replace matching ones.
    this.content.putAll(newRequestBody.content)

    newRequestBody::description notNullLog {this.description = newRequestBody.description}
    newRequestBody::required notNullLog {this.required = newRequestBody.required}

    // If the receiver has extensions, the incoming entries are put into them, and a null incoming
    // map adds nothing. Otherwise the incoming map is taken when it is not null.
    this.extensions?.putAll(newRequestBody.extensions.orEmpty()) ?: run {
        newRequestBody::extensions notNullLog {this.extensions = newRequestBody.extensions}
    }

    newRequestBody::`$ref` notNullLog { this.`$ref` = newRequestBody.`$ref`}
}

fun OpenAPI.mergeComponents(newComponents: Components) {
    newComponents.schemas?.entries?.forEach {
        // put returns the replaced schema, which is not null. So run executes only when the key is
        // new. In both cases the incoming schema is stored, so schemas are replaced whole, never
        // merged field by field.
        this.components?.schemas?.get(it.key)?.let { existingSchema ->
            println("Duplicate schema found for ${it.key}")
            this.components?.schemas?.put(it.key, it.value)
        } ?: run {
            this.components?.schemas?.put(it.key, it.value)
        }
    }

    // Unlike schemas, a response, parameter, request body, header, security scheme, link, callback
    // or example under an existing key is merged into the stored object.
    newComponents.responses?.entries?.forEach {
        val existingComponentResponse = this.components?.responses?.get(it.key)
        if (existingComponentResponse != null) {
            println("Duplicate response found for ${it.key}")
            existingComponentResponse.merge(it.value!!)
        } else {
            this.components.responses[it.key] = it.value
        }
    }

    newComponents.parameters?.entries?.forEach {
        val existingComponentParameter = this.components?.parameters?.get(it.key)
        if (existingComponentParameter != null) {
            println("Duplicate parameter found for ${it.key}")
            existingComponentParameter.merge(it.value!!)
        } else {
            components.parameters[it.key] = it.value
        }
    }

    newComponents.requestBodies?.entries?.forEach {
        // From here on, components is read without a safe call. This relies on mergeSpecs having
        // set it to new() before the first merge.
        val existingComponentRequestBody = components.requestBodies?.get(it.key)
        if (existingComponentRequestBody != null) {
            println("Duplicate request body found for ${it.key}")
            existingComponentRequestBody.merge(it.value)
        } else {
            components.requestBodies[it.key] = it.value
        }
    }

    newComponents.headers?.entries?.forEach {
        val existingComponentHeader = components.headers?.get(it.key)
        if (existingComponentHeader != null) {
            println("Duplicate header found for ${it.key}")
            existingComponentHeader.merge(it.value)
        } else {
            components.headers[it.key] = it.value
        }
    }

    newComponents.securitySchemes?.entries?.forEach {
        val existingScheme = components.securitySchemes?.get(it.key)
        if (existingScheme != null) {
            println("Duplicate security scheme found for ${it.key}")
            existingScheme.merge(it.value)
        } else {
            components.securitySchemes[it.key] = it.value
        }
    }

    newComponents.links?.entries?.forEach{
        val existingLink = components.links?.get(it.key)
        if (existingLink != null) {
            println("Duplicate link found for ${it.key}")
            existingLink.merge(it.value)
        } else {
            components.links[it.key] = it.value
        }
    }

    newComponents.callbacks?.entries?.forEach {
        val existingCallback = components.callbacks?.get(it.key)
        if (existingCallback != null) {
            println("Duplicate callbacks found for ${it.key}")
            existingCallback.merge(it.value)
        } else {
            components.callbacks[it.key] = it.value
        }
    }

    newComponents.examples?.entries?.forEach {
        val existingExample = components.examples?.get(it.key)
        if (existingExample != null) {
            println("Duplicate example found for ${it.key}")
            existingExample.merge(it.value)
        } else {
            components.examples[it.key] = it.value
        }
    }
}

fun Example.merge(newExample: Example) {
    newExample::description notNullLog {this.description = newExample.description}
    newExample::externalValue notNullLog {this.externalValue = newExample.externalValue}
    newExample::summary notNullLog {this.summary = newExample.summary}
    newExample::value notNullLog {this.value = newExample.value}
}

fun Callback.merge(newCallback: Callback) {
    newCallback.entries.forEach {
        // The message is printed for every incoming entry, whether or not the key already exists.
        // put replaces any entry with the same key.
        println("Duplicate callback found for ${it.key}")
        this.put(it.key, it.value)
    }
}

fun Link.merge(newLink: Link) {
    newLink::operationRef notNullLog {this.operationRef = newLink.operationRef}
    newLink::operationId notNullLog {this.operationId = newLink.operationId}
    newLink.parameters?.entries?.forEach {
        // Incoming link parameters always overwrite, and duplicates are only logged.
        if (this.parameters?.get(it.key) != null) {
            println("Duplicate parameter found for ${it.key}")
        }
        // Because addParameter runs for every entry, a later spec's value for a parameter name
        // wins.
        this.addParameter(it.key, it.value)
    }
    newLink::requestBody notNullLog {this.requestBody = newLink.requestBody}
    newLink::description notNullLog {this.description = newLink.description}
    newLink::server notNullLog {this.server = newLink.server}
}

fun SecurityScheme.merge(newSecurityScheme: SecurityScheme) {
    // Each non-null field of the incoming scheme overwrites the receiver's, including type and
    // flows. A scheme can therefore end up combining fields from both specs.
    newSecurityScheme::description notNullLog { this.description = newSecurityScheme.description }
    newSecurityScheme::bearerFormat notNullLog { this.bearerFormat = newSecurityScheme.bearerFormat }
    newSecurityScheme::scheme notNullLog { this.scheme = newSecurityScheme.scheme }
    newSecurityScheme::type notNullLog { this.type = newSecurityScheme.type }
    newSecurityScheme::name notNullLog { this.name = newSecurityScheme.name }
    newSecurityScheme::`in` notNullLog { this.`in` = newSecurityScheme.`in` }
    newSecurityScheme::flows notNullLog { this.flows = newSecurityScheme.flows }
    newSecurityScheme::openIdConnectUrl notNullLog { this.openIdConnectUrl = newSecurityScheme.openIdConnectUrl }
    // Extensions follow the same rule as in RequestBody.merge: they are put into the existing map,
    // or the incoming map is taken when the receiver has none.
    this.extensions?.putAll(newSecurityScheme.extensions.orEmpty()) ?: run {
        newSecurityScheme::extensions notNullLog {this.extensions = newSecurityScheme.extensions}
    }
    newSecurityScheme::`$ref` notNullLog { this.`$ref` = newSecurityScheme.`$ref`}
}

fun Header.merge(newHeader: Header) {
    newHeader::description notNullLog {this.description = newHeader.description}
    newHeader::required notNullLog {this.required = newHeader.required}
    newHeader::style notNullLog {this.style = newHeader.style}
    newHeader::explode notNullLog {this.explode = newHeader.explode}
    newHeader::schema notNullLog {this.schema = newHeader.schema}
    newHeader::example notNullLog {this.example = newHeader.example}

    // An incoming map is put into the receiver's, and replaces it when the receiver has none.
    this.examples?.putAll(newHeader.examples.orEmpty()) ?: run { this.examples = newHeader.examples }
    this.content?.putAll(newHeader.content.orEmpty()) ?: run { this.content = newHeader.content }
    this.extensions?.putAll(newHeader.extensions.orEmpty()) ?: run { this.extensions = newHeader.extensions }

    newHeader::`$ref` notNullLog { this.`$ref` = newHeader.`$ref`}
}

/**
 * Each call builds a new instance. Returning it, rather than filling the receiver, means the
 * result must be assigned, as mergeSpecs does.
 */
fun Components.new() : Components {
    val components = Components()

    components.schemas = mutableMapOf()
    components.responses = mutableMapOf()
    components.parameters = mutableMapOf()
    components.examples = mutableMapOf()
    components.requestBodies = mutableMapOf()
    components.headers = mutableMapOf()
    components.securitySchemes = mutableMapOf()
    components.links = mutableMapOf()
    components.callbacks = mutableMapOf()

    return components
}

/**
 * Runs block only when the referenced value is not null. Against the swagger models a reference such
 * as newParameter::description is the bound fluent setter, so the value is read through the bound
 * receiver's getter of the same name.
 */
infix fun KCallable<*>.notNullLog(block: () -> Unit) {
    // A bound reference such as newHeader::style carries the object it was taken from. The cast
    // works only for references compiled against a receiver, and that receiver is the object whose
    // getter is read.
    val receiver = (this as CallableReference).boundReceiver
    // The getter name is built from the reference name. For example, "description" gives
    // getDescription and "in" gives getIn. If no public getter with that name and no parameters
    // exists, getMethod throws NoSuchMethodException.
    val value = receiver.javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(receiver)
    // A value of false or an empty string still counts as set, so it overwrites the receiver's
    // field. Only null is skipped.
    if (value != null) {
        println("Merging $name")
        block()
    }
}
