/*
 * Builds the Ktor application's HTTP surface: it resolves repositories and services from Koin,
 * falling back to hand-built defaults, tags every response with a request id, and mounts the web
 * app, optional TV routes and the `/api/v2` API. The API subtree sits behind a route-scoped
 * password gate. The top-level call helpers turn path ids, paging, projection and sort query
 * parameters into typed values and answer 400, 404 or 422 problems. Koin is installed before any
 * lookup, and the screen cache is initialised before the routes that receive it are registered.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.AlbumRepository
import com.elvaro.photobackup.server.db.AuditLogRepository
import com.elvaro.photobackup.server.db.DatabaseProvider
import com.elvaro.photobackup.server.db.DefaultDatabaseProvider
import com.elvaro.photobackup.server.db.ExposedAlbumRepository
import com.elvaro.photobackup.server.db.ExposedAuditLogRepository
import com.elvaro.photobackup.server.db.ExposedLibraryGenerationRepository
import com.elvaro.photobackup.server.db.ExposedPhotoFeedRepository
import com.elvaro.photobackup.server.db.ExposedPhotoRepository
import com.elvaro.photobackup.server.db.ExposedTagRepository
import com.elvaro.photobackup.server.db.ExposedTrashRepository
import com.elvaro.photobackup.server.db.ExposedTvRepository
import com.elvaro.photobackup.server.db.ExposedUserRepository
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import com.elvaro.photobackup.server.db.TagRepository
import com.elvaro.photobackup.server.db.TrashRepository
import com.elvaro.photobackup.server.db.TvRepository
import com.elvaro.photobackup.server.db.UserRepository
import com.elvaro.photobackup.server.di.serverModule
import com.elvaro.photobackup.server.model.problem
import com.elvaro.photobackup.server.service.AlbumService
import com.elvaro.photobackup.server.service.DefaultAlbumService
import com.elvaro.photobackup.server.service.DefaultFolderScanner
import com.elvaro.photobackup.server.service.DefaultMediaService
import com.elvaro.photobackup.server.service.DefaultPhotoImporter
import com.elvaro.photobackup.server.service.DefaultProfileService
import com.elvaro.photobackup.server.service.DefaultTagService
import com.elvaro.photobackup.server.service.DefaultTrashService
import com.elvaro.photobackup.server.service.FolderScanner
import com.elvaro.photobackup.server.service.MediaService
import com.elvaro.photobackup.server.service.PhotoImporter
import com.elvaro.photobackup.server.service.ProfileService
import com.elvaro.photobackup.server.service.ScanJobRegistry
import com.elvaro.photobackup.server.service.ScreenCacheManager
import com.elvaro.photobackup.server.service.ServerIdentity
import com.elvaro.photobackup.server.service.TagService
import com.elvaro.photobackup.server.service.TrashService

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.http.content.staticResources
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import java.io.File
import java.util.UUID

import org.koin.ktor.ext.get
import org.koin.ktor.plugin.Koin

/**
 * Returns the profile id from the `Profile-Id` header, or null when it is absent or not numeric.
 */
fun ApplicationCall.callerProfileId(): Int? = request.headers["Profile-Id"]?.trim()?.toIntOrNull()

/**
 * Route parameter names read by the path helpers below and quoted in their 400 messages;
 * SORT_FIELD_CAPTURE_TIME is the one field that sortOrder accepts.
 */
const val PARAM_USER_ID = "userId"
const val PARAM_PHOTO_ID = "photoId"
const val PARAM_ALBUM_ID = "albumId"
const val PARAM_JOB_ID = "jobId"
const val PARAM_TAG_NAME = "name"
const val SORT_FIELD_CAPTURE_TIME = "captureTime"

/** Integer path parameter helpers — return null when missing or non-numeric. */
fun ApplicationCall.pathUserId(name: String = PARAM_USER_ID): Int? =
    parameters[name]?.trim()?.toIntOrNull()
fun ApplicationCall.pathPhotoId(name: String = PARAM_PHOTO_ID): Int? =
    parameters[name]?.trim()?.toIntOrNull()
fun ApplicationCall.pathAlbumId(name: String = PARAM_ALBUM_ID): Int? =
    parameters[name]?.trim()?.toIntOrNull()

/** The `{userId}`, `{photoId}` or `{albumId}` path id, or null after answering 400. */
suspend fun requirePathUser(call: ApplicationCall): Int? = requirePathId(call, call.pathUserId(), PARAM_USER_ID)
suspend fun requirePathPhoto(call: ApplicationCall): Int? = requirePathId(call, call.pathPhotoId(), PARAM_PHOTO_ID)
suspend fun requirePathAlbum(call: ApplicationCall): Int? = requirePathId(call, call.pathAlbumId(), PARAM_ALBUM_ID)

/**
 * When the id is missing or not numeric, this sends a 400 problem and still returns null, so
 * callers must stop on null rather than respond again; e.g. `/photos/abc` gives "Path parameter
 * 'photoId' must be a number."
 */
suspend fun requirePathId(call: ApplicationCall, value: Int?, name: String): Int? {
    if (value == null) call.problem(HttpStatusCode.BadRequest, "invalid-parameter", "Path parameter '$name' must be a number.")
    return value
}

/**
 * The noun is put straight into the detail, so `notFound("Photo")` reads "Photo not found."
 */
suspend fun ApplicationCall.notFound(what: String) = problem(HttpStatusCode.NotFound, "not-found", "$what not found.")

/**
 * Reified so that `respond` serializes the concrete type; a null value becomes a 404 built from
 * the given noun.
 */
suspend inline fun <reified T : Any> ApplicationCall.respondOrNotFound(value: T?, what: String) {
    if (value == null) notFound(what) else respond(value)
}

/**
 * Gives the text content of a primitive field, so the number 5 yields "5"; a missing key, a JSON
 * null, or an object or array value gives null.
 */
fun JsonObject.field(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * Query parameter contract:
 *  - `limit` clamps to [1, max]; missing/invalid → the given default.
 *  - `cursor` is trimmed and otherwise passed through (opaque); empty → null.
 *  - `view=ids` signals the id-only projection.
 *  - `sort` accepts only `captureTime[:asc|desc]`. Invalid → 422 via [rejectSort].
 */
fun ApplicationCall.limitParam(default: Int = 50, max: Int = 200): Int =
    (request.queryParameters["limit"]?.trim()?.toIntOrNull() ?: default).coerceIn(1, max)

/**
 * A blank value such as `cursor=%20%20` trims to empty and is treated as absent.
 */
fun ApplicationCall.cursorParam(): String? =
    request.queryParameters["cursor"]?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The match is case-insensitive after trimming, so `view=IDS` also selects the id projection.
 */
fun ApplicationCall.wantsIdProjection(): Boolean =
    request.queryParameters["view"]?.trim()?.lowercase() == "ids"

/** Returns "ASC"/"DESC" from the `sort` param when it is `captureTime[:dir]`, else a failure carrying the field. */
fun ApplicationCall.sortOrder(): Result<String> {
    // A missing or blank `sort` parameter falls back to newest-first ordering (DESC).
    val raw = request.queryParameters["sort"]?.trim().orEmpty()
    if (raw.isEmpty()) return Result.success("DESC")
    // Only the part before the first colon names the field; the field must match exactly, case
    // included.
    val field = raw.substringBefore(':').trim()
    // With no colon the direction defaults to "desc"; any direction other than "asc" also becomes
    // DESC. So `captureTime:asc` gives ASC, `captureTime` gives DESC, `captureTime:up` gives DESC,
    // and `title:asc` fails carrying "title".
    val dir = raw.substringAfter(':', "desc").trim().lowercase()
    return if (field != SORT_FIELD_CAPTURE_TIME) Result.failure(IllegalArgumentException(field))
    else Result.success(if (dir == "asc") "ASC" else "DESC")
}

/**
 * Responds 422 and puts the rejected field, as recovered from sortOrder's failure, into the
 * message.
 */
suspend fun ApplicationCall.rejectSort(field: String) {
    problem(
        HttpStatusCode.UnprocessableEntity,
        "invalid-parameter",
        "Cannot sort by '$field'. This server orders feeds by 'captureTime' only.",
    )
}

/**
 * Looks the dependency up in Koin's root scope, falling back to [fallback] when it cannot be resolved.
 * Every dependency is resolved a single time here, then captured.
 */
private inline fun <reified T : Any> Application.resolveRepo(fallback: () -> T): T = try {
    // Any exception from the Koin lookup, such as a missing definition, is swallowed, and the
    // fallback lambda is only evaluated in that case.
    get<T>()
} catch (e: Exception) {
    fallback()
}

/**
 * Convenience overloads: a bare root directory gets `ServerConfig.default`, and a missing provider
 * gets `DefaultDatabaseProvider`.
 */
fun Application.configureRouting(rootDir: File) = configureRouting(ServerConfig.default(rootDir), DefaultDatabaseProvider)
fun Application.configureRouting(rootDir: File, databaseProvider: DatabaseProvider) = configureRouting(ServerConfig.default(rootDir), databaseProvider)
fun Application.configureRouting(config: ServerConfig) = configureRouting(config, DefaultDatabaseProvider)
fun Application.configureRouting(config: ServerConfig, databaseProvider: DatabaseProvider) {
    val rootDir = config.rootDir
    // Koin is installed only when absent, so a host that already installed it keeps its own
    // modules; Ktor rejects installing the same plugin twice.
    if (pluginOrNull(Koin) == null) {
        install(Koin) { modules(serverModule(databaseProvider)) }
    }
    // The screen cache lives under `storage/.screen` in the root directory and is capped by the
    // configured size in megabytes.
    ScreenCacheManager.init(File(rootDir, "storage/.screen"), config.screenCacheMaxMb)

    // Declaration order follows the fallback dependencies: each fallback uses vals resolved above
    // it, e.g. mediaService's fallback needs trashService, and the repositories need dbProvider
    // and tagRepo.
    val dbProvider = resolveRepo<DatabaseProvider> { databaseProvider }
    val screenCacheManager = resolveRepo<ScreenCacheManager> { ScreenCacheManager }
    val serverIdentity = resolveRepo<ServerIdentity> { ServerIdentity }
    val auditLogRepo = resolveRepo<AuditLogRepository> { ExposedAuditLogRepository(dbProvider) }
    val userRepo = resolveRepo<UserRepository> { ExposedUserRepository(dbProvider) }
    val tagRepo = resolveRepo<TagRepository> { ExposedTagRepository(dbProvider) }
    val albumRepo = resolveRepo<AlbumRepository> { ExposedAlbumRepository(dbProvider, tagRepo) }
    val libGenRepo = resolveRepo<LibraryGenerationRepository> { ExposedLibraryGenerationRepository(dbProvider) }
    val trashRepo = resolveRepo<TrashRepository> { ExposedTrashRepository(dbProvider, tagRepo) }
    val photoRepo = resolveRepo<PhotoRepository> { ExposedPhotoRepository(dbProvider, userRepo, tagRepo) }
    val photoFeedRepo = resolveRepo<PhotoFeedRepository> { ExposedPhotoFeedRepository(dbProvider, tagRepo) }
    val tvRepo = resolveRepo<TvRepository> { ExposedTvRepository(dbProvider) }
    val scanJobRegistry = resolveRepo<ScanJobRegistry> { ScanJobRegistry }
    val photoImporter = resolveRepo<PhotoImporter> { DefaultPhotoImporter(photoRepo, tagRepo) }
    val folderScanner = resolveRepo<FolderScanner> { DefaultFolderScanner(userRepo, photoRepo, photoImporter, auditLogRepo) }
    val profileService = resolveRepo<ProfileService> { DefaultProfileService(dbProvider, userRepo, auditLogRepo) }
    val trashService = resolveRepo<TrashService> {
        DefaultTrashService(dbProvider, trashRepo, tagRepo, libGenRepo, auditLogRepo, screenCacheManager)
    }
    val mediaService = resolveRepo<MediaService> {
        DefaultMediaService(dbProvider, photoRepo, tagRepo, auditLogRepo, trashService)
    }
    val albumService = resolveRepo<AlbumService> {
        DefaultAlbumService(dbProvider, albumRepo, auditLogRepo, photoRepo, userRepo)
    }
    val tagService = resolveRepo<TagService> {
        DefaultTagService(dbProvider, tagRepo, userRepo, auditLogRepo)
    }

    // Assign/echo X-Request-ID. A non-blank client value wins; otherwise the server
    // mints a UUID. Registered at Setup so every response carries it.
    intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        // A blank client header counts as absent, so a fresh UUID is minted instead.
        val requestId = context.request.headers["X-Request-ID"]?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        context.response.headers.append("X-Request-ID", requestId)
    }

    routing {
        // TV routes are mounted outside `/api/v2`, so the password gate does not apply to them;
        // they exist only when TV support is enabled.
        if (config.tvEnabled) tvRoutes(rootDir, tvRepo, screenCacheManager)
        // Serves the classpath `web` folder under `/app` with `index.html` as default; the two
        // redirects send `/app` and `/` to `/app/`.
        staticResources("/app", "web", "index.html")
        get("/app") { call.respondRedirect("/app/", permanent = false) }
        get("/") { call.respondRedirect("/app/", permanent = false) }
        route("/api/v2") {
            // Installed on the `/api/v2` route, so the gate covers every route registered inside
            // this block but not the static app or TV routes.
            install(ServerPasswordGate) { password = config.password }
            discoveryRoutes(config, serverIdentity)
            userRoutes(rootDir, userRepo, profileService)
            photoUploadRoutes(
                rootDir,
                photoRepo,
                userRepo,
                photoImporter,
                scanJobRegistry,
                folderScanner,
                mediaService,
            )
            photoRoutes(rootDir, photoRepo, trashService, mediaService, screenCacheManager)
            photoFeedRoutes(photoFeedRepo, photoRepo, libGenRepo)
            albumRoutes(albumRepo, albumService, photoFeedRepo, libGenRepo)
            tagRoutes(tagRepo, tagService, photoFeedRepo, libGenRepo, userRepo)
            // The hard-delete flag from config is passed through to the trash routes.
            trashRoutes(rootDir, trashService, libGenRepo, config.hardDeleteEnabled)
            auditRoutes(auditLogRepo)
        }
    }
}

/**
 * Configuration for ServerPasswordGate; a null or blank password turns the check off.
 */
class ServerPasswordConfig {
    var password: String? = null
}

val ServerPasswordGate: RouteScopedPlugin<ServerPasswordConfig> = createRouteScopedPlugin("ServerPasswordGate", createConfiguration = ::ServerPasswordConfig) {
    // The password is read once when the plugin is installed on the route, not per call.
    val requiredPassword = pluginConfig.password

    onCall { call ->
        if (requiredPassword.isNullOrBlank()) return@onCall
        
        // Public endpoints that bypass the password check
        val path = call.request.path().removeSuffix("/")
        // The trailing slash is removed first, so `/api/v2/` matches `/api/v2` as well and skips
        // the check.
        if (path in listOf("", "/api", "/api/v2")) return@onCall
        
        // The header value is compared exactly and case-sensitively; a missing header is null and
        // therefore never matches a set password.
        val providedPassword = call.request.headers["X-Server-Password"]
        if (providedPassword != requiredPassword) {
            // Answers 401 with the problem body; the comparison is the only credential check this
            // gate makes.
            call.problem(HttpStatusCode.Unauthorized, "unauthorized", "Invalid or missing server password.")
        }
    }
}
