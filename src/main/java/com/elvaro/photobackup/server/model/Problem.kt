/*
 * Sends errors as problem+json bodies instead of going through content negotiation.
 */
package com.elvaro.photobackup.server.model

import io.ktor.http.*
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.json.*

private val problemJson = ContentType("application", "problem+json")

/** Answers an RFC 9457 problem: `{type, title, status, detail}`. */
suspend fun ApplicationCall.problem(status: HttpStatusCode, type: String, detail: String) {
    val body = buildJsonObject {
        put("type", type)
        // title is the status text, for example "Not Found" for 404.
        put("title", status.description)
        put("status", status.value)
        put("detail", detail)
    }
    // Because the body is sent as a string, ContentNegotiation is bypassed and the problem media
    // type is kept.
    respondText(body.toString(), problemJson, status)
}
