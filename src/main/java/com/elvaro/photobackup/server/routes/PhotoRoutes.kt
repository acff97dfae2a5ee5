/*
 * Serves photo uploads, folder scans, single-photo reads, scaled copies, deletion and restore,
 * trash listing and purge, and the TV endpoints. An upload streams the first "file" part to a
 * unique name in the owner's storage folder and then imports it. The thumbnail and screen routes
 * on both the photo and TV paths share respondScaled, which asks the cache for a scaled copy and
 * falls back according to the edge. Blocking file and import work runs on Dispatchers.IO.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.*
import com.elvaro.photobackup.server.db.*
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.service.*
import com.elvaro.photobackup.server.service.ScreenCacheManager.SCREEN_EDGE
import com.elvaro.photobackup.server.service.ScreenCacheManager.THUMBNAIL_EDGE
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.*
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import kotlinx.coroutines.*

fun Route.photoUploadRoutes(
    rootDir: File,
    photoRepo: PhotoRepository,
    userRepo: UserRepository,
    photoImporter: PhotoImporter,
    scanJobRegistry: ScanJobRegistry,
    folderScanner: FolderScanner,
    mediaService: MediaService,
) {
    post("/users/{userId}/photos") {
        val userId = requirePathUser(call) ?: return@post
        // The user must exist before anything is written to disk.
        if (userRepo.owner(userId) == null) return@post call.notFound("User $userId")
        val folder = File(rootDir, "storage/$userId").apply { mkdirs() }
        var stored: File? = null
        // Only the first part named "file" is stored, and every part, kept or not, is released.
        // The raised formFieldLimit removes the per-part size cap for large uploads.
        call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file" && stored == null) {
                // Only the last path segment of the client's name is kept, so "../x.jpg" becomes
                // "x.jpg" inside the folder. A blank name becomes "upload".
                val name = File(part.originalFileName.orEmpty()).name.ifBlank { "upload" }
                val file = uniqueFile(folder, name)
                file.outputStream().use { part.provider().copyTo(it) }
                stored = file
            }
            part.release()
        }
        val file = stored ?: return@post call.problem(
            HttpStatusCode.UnprocessableEntity, "invalid-parameter", "The multipart part 'file' is missing.",
        )
        // A null import marks a duplicate of bytes this owner already has; the stored copy is then
        // deleted and 409 is sent.
        val photo = withContext(Dispatchers.IO) { photoImporter.import(userId, file, file.name) }
        if (photo == null) {
            file.delete()
            return@post call.problem(HttpStatusCode.Conflict, "duplicate", "This profile already has a photo with these bytes.")
        }
        call.respond(HttpStatusCode.Created, photo)
    }

    post("/scan") {
        // Answers 202 with what the registry's start returns for a scan of the whole storage tree.
        call.respond(HttpStatusCode.Accepted, scanJobRegistry.start { folderScanner.scan(File(rootDir, "storage")) })
    }

    get("/scan/{jobId}") {
        call.respondOrNotFound(scanJobRegistry.get(call.parameters[PARAM_JOB_ID].orEmpty()), "Scan job")
    }
}

/** `name` in [folder], or `name_1`, `name_2`… before its extension when taken. */
private fun uniqueFile(folder: File, name: String): File {
    // Example: "IMG.jpg" gives base "IMG" and extension ".jpg", so the second try is "IMG_1.jpg".
    // A name with no dot has an empty extension.
    val base = name.substringBeforeLast('.')
    val extension = name.removePrefix(base)
    // createNewFile claims a name atomically and returns false when the file already exists, so
    // the search moves on to the next suffix until one is free.
    return generateSequence(0) { it + 1 }
        .map { n -> File(folder, if (n == 0) name else "${base}_$n$extension") }
        .first { it.createNewFile() }
}

fun Route.photoRoutes(
    rootDir: File,
    photoRepo: PhotoRepository,
    trashService: TrashService,
    mediaService: MediaService,
    screenCacheManager: ScreenCacheManager,
) {
    route("/photos/{photoId}") {
        get {
            val photoId = requirePathPhoto(call) ?: return@get
            call.respondOrNotFound(photoRepo.get(photoId), "Photo $photoId")
        }
        get("/content") {
            val photoId = requirePathPhoto(call) ?: return@get
            val media = photoRepo.mediaFile(photoId) ?: return@get call.notFound("Photo $photoId")
            // Sends the stored original unchanged.
            call.respondFile(media.fileIn(rootDir))
        }
        // Registers /thumbnail and /screen, each with its own edge length.
        for ((path, edge) in SCALED_COPIES) get(path) {
            val photoId = requirePathPhoto(call) ?: return@get
            call.respondScaled(rootDir, photoRepo.mediaFile(photoId), edge, screenCacheManager)
        }
        delete {
            val photoId = requirePathPhoto(call) ?: return@delete
            if (mediaService.delete(photoId)) call.respond(HttpStatusCode.NoContent) else call.notFound("Photo $photoId")
        }
        post("/restore") {
            val photoId = requirePathPhoto(call) ?: return@post
            if (trashService.restore(photoId)) call.respond(HttpStatusCode.NoContent) else call.notFound("Photo $photoId")
        }
    }
}

val SCALED_COPIES = listOf("/thumbnail" to THUMBNAIL_EDGE, "/screen" to SCREEN_EDGE)

/** Serves [media] scaled to [maxEdge]; where that can't be made, a screen copy is the original and a thumbnail 404. */
suspend fun ApplicationCall.respondScaled(
    rootDir: File,
    media: TvMediaFile?,
    maxEdge: Int,
    screenCacheManager: ScreenCacheManager,
) {
    media ?: return notFound("Photo")
    val original = media.fileIn(rootDir)
    // Videos are never scaled here, so their screen route returns the original and their thumbnail
    // route answers 404.
    val scaled = if (media.isVideo) null else withContext(Dispatchers.IO) {
        screenCacheManager.scaled(original, media.sha256, maxEdge)
    }
    when {
        scaled != null -> respondFile(scaled)
        maxEdge == SCREEN_EDGE -> respondFile(original)
        else -> problem(HttpStatusCode.NotFound, "not-found", "No thumbnail can be made of this item.")
    }
}

fun Route.trashRoutes(
    rootDir: File,
    trashService: TrashService,
    libGenRepo: LibraryGenerationRepository,
    hardDeleteEnabled: Boolean,
) {
    get("/users/{userId}/trash") {
        val userId = requirePathUser(call) ?: return@get
        val photos = trashService.list(userId)
        // The whole trash is one page: hasNext is false, and limit and total both equal its size.
        val pageInfo = PageInfo(photos.size, false, total = photos.size.toLong())
        // A user with no generation value reports 0.
        call.respond(PhotoPage(photos, pageInfo, libGenRepo.get(userId) ?: 0L))
    }

    delete("/users/{userId}/trash") {
        val userId = requirePathUser(call) ?: return@delete
        // The setting is checked before any file or row is touched.
        if (!hardDeleteEnabled) {
            return@delete call.problem(HttpStatusCode.Forbidden, "hard-delete-disabled", "Emptying the trash is turned off on this server.")
        }
        // The purge receives rootDir and runs on the IO dispatcher, off the request thread.
        withContext(Dispatchers.IO) { trashService.purgeAll(userId, rootDir) }
        call.respond(HttpStatusCode.NoContent)
    }
}

fun Route.tvRoutes(rootDir: File, tvRepo: TvRepository, screenCacheManager: ScreenCacheManager) {
    route("/tv") {
        get("/albums") { call.respond(tvRepo.albumSummaries()) }

        get("/albums/{albumId}") {
            val albumId = requirePathAlbum(call) ?: return@get
            call.respondOrNotFound(tvRepo.albumSummary(albumId), "Album $albumId")
        }

        get("/albums/{albumId}/media") {
            val albumId = requirePathAlbum(call) ?: return@get
            // A missing, non-numeric or negative offset becomes 0.
            val offset = call.request.queryParameters["offset"]?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val media = tvRepo.albumMedia(albumId, call.limitParam(), offset)
            // The page carries the album's full item count, not the number of items returned.
            call.respond(TvMediaPage(media, tvRepo.albumMediaCount(albumId)))
        }

        get("/shuffle") { call.respond(tvRepo.shuffledMedia(call.limitParam())) }

        // These are the same scaled-copy routes as for photos, but the file is looked up through
        // tvRepo.
        for ((path, edge) in SCALED_COPIES) get("/media/{photoId}$path") {
            val photoId = requirePathPhoto(call) ?: return@get
            call.respondScaled(rootDir, tvRepo.albumMediaFile(photoId), edge, screenCacheManager)
        }
    }
}
