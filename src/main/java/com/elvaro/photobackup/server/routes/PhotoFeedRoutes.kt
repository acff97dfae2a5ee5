/*
 * Serves a user's photo feed, a year/month/day calendar, and a photo-id index as HTTP GET routes,
 * each scoped to the owner taken from the `{userId}` path. Query parameters are turned into a
 * FeedFilter, and respondFeed runs that filter through PhotoFeedRepository. It answers with either
 * an unpaged id list or a cursor-paged photo page, plus the owner's library generation.
 * respondFeed is public and takes an explicit generationOwnerId, so other routes can reuse it with
 * their own filter.
 */
package com.elvaro.photobackup.server.routes

import com.elvaro.photobackup.communication.model.CalendarDto
import com.elvaro.photobackup.communication.model.CalendarMonth
import com.elvaro.photobackup.communication.model.CalendarYear
import com.elvaro.photobackup.communication.model.PageInfo
import com.elvaro.photobackup.communication.model.PhotoIdPage
import com.elvaro.photobackup.communication.model.PhotoIndexDto
import com.elvaro.photobackup.communication.model.PhotoPage
import com.elvaro.photobackup.server.db.LibraryGenerationRepository
import com.elvaro.photobackup.server.db.PhotoFeedRepository
import com.elvaro.photobackup.server.db.PhotoRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.slf4j.LoggerFactory

/**
 * Named by a fixed string rather than a class, and used only for the debug line summarising each
 * paged feed response.
 */
private val logger = LoggerFactory.getLogger("PhotoFeedRoutes")

/**
 * Builds a [PhotoFeedRepository.FeedFilter] from the common feed query parameters
 * (`contributor`, `year`, `month`, `day`, `tag`, `mediaType`, `startDate`, `endDate`)
 * plus optional scoping: a fixed [userId] (the library owner a per-user route resolved
 * from its `{userId}` path), a fixed [albumId] (an album route), and [viewer] (the caller).
 * A [tag] passed in takes precedence over the `tag` query parameter.
 */
fun ApplicationCall.feedFilter(
    userId: Int? = null,
    viewer: Int? = null,
    albumId: Int? = null,
    tag: String? = null,
): PhotoFeedRepository.FeedFilter =
    PhotoFeedRepository.FeedFilter(
        userId = userId,
        contributorId = request.queryParameters["contributor"]?.trim()?.toIntOrNull(),
        year = request.queryParameters["year"]?.toIntOrNull(),
        month = request.queryParameters["month"],
        day = request.queryParameters["day"],
        tag = tag ?: request.queryParameters["tag"],
        mediaType = request.queryParameters["mediaType"],
        albumId = albumId,
        startDate = request.queryParameters["startDate"],
        endDate = request.queryParameters["endDate"],
        viewer = viewer,
    )

/**
 * The media feed, photo-index, and calendar under the per-user feed namespace,
 * all scoped to the profile in the `{userId}` path.
 */
fun Route.photoFeedRoutes(
    photoFeedRepository: PhotoFeedRepository,
    photoRepository: PhotoRepository,
    libraryGenerationRepository: LibraryGenerationRepository,
) {
    // Unified feed: filtered, sorted, optionally id-only, adapted to the caller's
    // profile, and paginated.
    get("/users/{userId}/photos") {
        // When requirePathUser yields null the handler stops here, so every later step can rely on
        // a resolved owner id.
        val userId = requirePathUser(call) ?: return@get
        // sortOrder returns a Result; on failure its exception message, or an empty string,
        // is passed to rejectSort and nothing else runs.
        val sort = call.sortOrder().getOrElse { call.rejectSort(it.message ?: ""); return@get }
        // Adapt the feed to the active profile (see callerProfileId); the owner's own
        // view when there's no profile.
        val caller = call.callerProfileId()
        // Responses differ per profile, so caches are told to key on that request header.
        call.response.header("Vary", "Profile-Id")
        // Scope to the profile in the path; the viewer is the caller, or the owner.
        val filter = call.feedFilter(userId = userId, viewer = caller ?: userId)
        // The generation defaults to filter.userId, which is the path owner here.
        call.respondFeed(filter, sort, photoFeedRepository, libraryGenerationRepository)
    }

    // Months (with days) per year, per-user under the feed route.
    get("/users/{userId}/photos/calendar") {
        val userId = requirePathUser(call) ?: return@get
        // Calls nest, so two years with three months each make 1 + 2 + 6 = 9 repository calls.
        val years = photoFeedRepository.getYears(userId).map { year ->
            CalendarYear(
                year = year,
                months = photoFeedRepository.getMonths(userId, year).map { month ->
                    CalendarMonth(month = month, days = photoFeedRepository.getDays(userId, year, month))
                },
            )
        }
        // Years with no months, or months with no days, appear as whatever empty lists the
        // repository returns.
        call.respond(HttpStatusCode.OK, CalendarDto(years = years))
    }

    // Photo-index: the owner's library generation together with the photo id list.
    get("/users/{userId}/photo-index") {
        val userId = requirePathUser(call) ?: return@get
        // The generation is read before the id list, in a separate call from it.
        val generation = libraryGenerationRepository.get(userId)
        val photoIds = photoRepository.getPhotoIds(userId)
        call.respond(HttpStatusCode.OK, PhotoIndexDto(generation = generation, photoIds = photoIds))
    }
}

/**
 * Responds with a [PhotoIdPage] (when an id projection is requested) or a [PhotoPage]
 * for the given [filter]. With [generationOwnerId] = null the generation is 0.
 */
suspend fun ApplicationCall.respondFeed(
    filter: PhotoFeedRepository.FeedFilter,
    sort: String,
    photoFeedRepository: PhotoFeedRepository,
    libraryGenerationRepository: LibraryGenerationRepository,
    generationOwnerId: Int? = filter.userId,
) {
    // A null owner skips the lookup entirely, and a null stored value also falls back to 0.
    val generation = generationOwnerId?.let { libraryGenerationRepository.get(it) } ?: 0L
    if (wantsIdProjection()) {
        // This branch ignores limit and cursor, so the whole filtered id list is returned in one
        // response.
        val ids = photoFeedRepository.projectIds(filter, sort)
        // An id-only page is unbounded: limit echoes the page size and total the same count.
        respond(HttpStatusCode.OK, PhotoIdPage(
            photoIds = ids,
            pageInfo = PageInfo(ids.size, false, total = ids.size.toLong()),
            generation = generation,
        ))
        // The return keeps the paged response below from also being sent.
        return
    }
    val limit = limitParam()
    // nextCursor is null on the last page, and it drives hasNext in the PageInfo below.
    val (photos, nextCursor) = photoFeedRepository.getPhotos(filter, limit, cursorParam(), sort)
    // The count uses only the filter, so it is the total across all pages, not the size of this
    // page.
    val total = photoFeedRepository.getPhotosCount(filter)
    logger.debug("Feed: owner={} album={} returned {} of {}", filter.userId, filter.albumId, photos.size, total)
    // For example, limit 50 with a non-null cursor and total 120 gives PageInfo(50, true, cursor,
    // 120).
    respond(HttpStatusCode.OK, PhotoPage(
        photos = photos,
        pageInfo = PageInfo(limit, nextCursor != null, nextCursor, total),
        generation = generation,
    ))
}
