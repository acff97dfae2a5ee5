/*
 * Helpers for the server tests. Each test runs the whole application on a fresh temporary data
 * folder. The helpers wrap JSON reads, profile, album and upload requests, a plain JPEG maker and
 * a direct database write of capture time.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.communication.model.*
import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.*
import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.forms.*
import io.ktor.client.request.*
import io.ktor.client.statement.*
import io.ktor.http.*
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.update
import java.awt.image.BufferedImage
import java.io.*
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals

/** Runs [block] with a client of the whole server, on a fresh data folder; relative paths are under `/api/v2/`. */
fun serverTest(configure: ServerConfig.() -> ServerConfig = { this }, block: suspend HttpClient.(File) -> Unit) =
    testApplication {
        // A new folder per test means ids start at 1 and storage starts empty.
        val root = createTempDirectory().toFile()
        application { module(ServerConfig.default(root).configure()) }
        // Paths without a leading slash resolve under /api/v2/; a leading slash goes to the server
        // root.
        createClient { defaultRequest { url("http://localhost/api/v2/") } }.block(root)
    }

/**
 * Decodes the body whatever the status; the Profile-Id header is sent only when given.
 */
suspend inline fun <reified T> HttpClient.read(path: String, profileId: Int? = null): T =
    Json.decodeFromString(get(path) { profileId?.let { header("Profile-Id", it) } }.bodyAsText())

suspend fun HttpClient.postJson(path: String, body: String) = post(path) {
    contentType(ContentType.Application.Json)
    setBody(body)
}

suspend fun HttpClient.createUser(name: String): Int =
    Json.decodeFromString<PhotoOwner>(postJson("users", """{"displayName":"$name"}""").bodyAsText()).id

/**
 * A null coverPhotoId is written as JSON null.
 */
suspend fun HttpClient.createAlbum(userId: Int, name: String, coverPhotoId: Int? = null): AlbumDto =
    Json.decodeFromString(postJson("users/$userId/albums", """{"name":"$name","coverPhotoId":$coverPhotoId}""").bodyAsText())

/**
 * Returns the raw response, so tests can check refused uploads by status.
 */
suspend fun HttpClient.upload(userId: Int, name: String, bytes: ByteArray) =
    submitFormWithBinaryData("users/$userId/photos", formData {
        // The filename in Content-Disposition is the name the server stores, as the a.jpg checks
        // show.
        append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
    })

suspend fun HttpClient.uploadPhoto(userId: Int, bytes: ByteArray, name: String = "a.jpg"): Int =
    Json.decodeFromString<PhotoDto>(upload(userId, name, bytes).bodyAsText()).id

fun assertStatus(expected: Int, response: HttpResponse) = assertEquals(expected, response.status.value)

/** A plain JPEG without EXIF, filled with [rgb]. */
fun jpeg(width: Int, height: Int, rgb: Int = 0): ByteArray = ByteArrayOutputStream().also { out ->
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // Every pixel gets the same colour, so different colours give different bytes that pass the
    // duplicate check.
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
    ImageIO.write(image, "jpg", out)
}.toByteArray()

/** Sets the capture time that EXIF would give. */
fun setCaptureTime(photoId: Int, time: String) = DefaultDatabaseProvider.writeTransaction {
    // Writes the column directly, without the services, so tests can give capture times to JPEGs
    // that carry no EXIF.
    Photos.update({ Photos.id eq photoId }) { it[captureTime] = time }
}
