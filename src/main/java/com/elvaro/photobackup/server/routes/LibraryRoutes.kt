/*
 * Defines the album, tag, discovery, user and audit endpoints. Handlers read path ids with
 * requirePathUser, requirePathAlbum or requirePathPhoto and stop when one yields null. They then
 * validate the body, call a service or repository, and answer with a DTO, a 204 or a problem. Feed
 * endpoints build a FeedFilter and hand it to respondFeed.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.ServerInfoDto
import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.*
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.service.*
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.*
import io.ktor.server.routing.*
import java.io.File
import kotlinx.serialization.json.JsonObject

fun Route.albumRoutes(
    albumRepo: AlbumRepository,
    albumService: AlbumService,
    photoFeedRepo: PhotoFeedRepository,
    libGenRepo: LibraryGenerationRepository,
) {
    get("/users/{userId}/albums") {
        val userId = requirePathUser(call) ?: return@get
        call.respond(albumRepo.albumsOf(userId))
    }

    post("/users/{userId}/albums") {
        val userId = requirePathUser(call) ?: return@post
        val body = call.receive<JsonObject>()
        val name = body.field("name")?.trim()
        if (name.isNullOrEmpty()) {
            return@post call.problem(HttpStatusCode.UnprocessableEntity, "invalid-parameter", "'name' must not be blank.")
        }
        // A coverPhotoId that is not a number becomes null. A null result from the service is
        // reported as an unknown user.
        val album = albumService.create(userId, name, body.field("coverPhotoId")?.toIntOrNull())
            ?: return@post call.notFound("User $userId")
        call.respond(HttpStatusCode.Created, album)
    }

    put("/albums/{albumId}/photos/{photoId}") {
        val albumId = requirePathAlbum(call) ?: return@put
        val photoId = requirePathPhoto(call) ?: return@put
        if (albumService.addPhoto(albumId, photoId)) call.respond(HttpStatusCode.NoContent)
        else call.notFound("Album $albumId or photo $photoId")
    }

    get("/albums/{albumId}/photos") {
        val albumId = requirePathAlbum(call) ?: return@get
        // An unparsable sort order is rejected with its error message before any lookup.
        val sort = call.sortOrder().getOrElse { call.rejectSort(it.message ?: ""); return@get }
        // The album is fetched first, so a missing album gives 404 and the generation reported
        // belongs to the album's owner.
        val album = albumRepo.get(albumId) ?: return@get call.notFound("Album $albumId")
        // The filter has no userId, so any caller profile counts as a non-owner viewer. The album
        // filter already limits rows to its members.
        val filter = call.feedFilter(albumId = albumId, viewer = call.callerProfileId())
        call.respondFeed(filter, sort, photoFeedRepo, libGenRepo, generationOwnerId = album.userId)
    }
}

fun Route.tagRoutes(
    tagRepo: TagRepository,
    tagService: TagService,
    photoFeedRepo: PhotoFeedRepository,
    libGenRepo: LibraryGenerationRepository,
    userRepo: UserRepository,
) {
    get("/users/{userId}/tags") {
        val userId = requirePathUser(call) ?: return@get
        call.respond(tagRepo.tagsOf(userId))
    }

    put("/photos/{photoId}/tags/{name}") {
        val photoId = requirePathPhoto(call) ?: return@put
        // A missing name parameter becomes an empty tag name rather than an error.
        if (tagService.tag(photoId, call.parameters[PARAM_TAG_NAME].orEmpty())) call.respond(HttpStatusCode.NoContent)
        else call.notFound("Photo $photoId")
    }

    delete("/photos/{photoId}/tags/{name}") {
        val photoId = requirePathPhoto(call) ?: return@delete
        if (tagService.untag(photoId, call.parameters[PARAM_TAG_NAME].orEmpty())) call.respond(HttpStatusCode.NoContent)
        else call.notFound("Photo $photoId")
    }

    get("/users/{userId}/tags/{name}/photos") {
        val userId = requirePathUser(call) ?: return@get
        val sort = call.sortOrder().getOrElse { call.rejectSort(it.message ?: ""); return@get }
        // The answer depends on the caller's profile, so caches must key on Profile-Id.
        call.response.header("Vary", "Profile-Id")
        // Without a caller profile the owner is assumed, which gives the full tag feed. Another
        // profile sees only tagged photos that are in some album.
        val filter = call.feedFilter(userId = userId, viewer = call.callerProfileId() ?: userId, tag = call.parameters[PARAM_TAG_NAME])
        call.respondFeed(filter, sort, photoFeedRepo, libGenRepo)
    }
}

fun Route.discoveryRoutes(config: ServerConfig, serverIdentity: ServerIdentity) {
    get {
        // passwordRequired is true only for a non-blank password.
        call.respond(ServerInfoDto(serverIdentity.id(config.rootDir), !config.password.isNullOrBlank(), config.tvEnabled))
    }
}

fun Route.userRoutes(rootDir: File, userRepo: UserRepository, profileService: ProfileService) {
    get("/users") { call.respond(userRepo.all()) }

    post("/users") {
        val displayName = call.receive<JsonObject>().field("displayName")?.trim()
        if (displayName.isNullOrEmpty()) {
            return@post call.problem(HttpStatusCode.UnprocessableEntity, "invalid-parameter", "'displayName' must not be blank.")
        }
        val owner = profileService.create(displayName)
        // Creates the user's storage folder right away; uploads are written into it.
        File(rootDir, "storage/${owner.id}").mkdirs()
        call.respond(HttpStatusCode.Created, owner)
    }
}

fun Route.auditRoutes(auditLogRepo: AuditLogRepository) {
    get("/audit") { call.respond(auditLogRepo.recent(call.limitParam())) }
}
