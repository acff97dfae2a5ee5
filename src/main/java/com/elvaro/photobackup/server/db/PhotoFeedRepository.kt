/*
 * Answers the photo feed queries. filtered builds a query over non-trashed photos joined to their
 * owners and narrows it once for each FeedFilter field that is set, and sorted adds the
 * capture-time order. getPhotos pages that query by offset, getPhotosCount counts it and
 * projectIds lists its ids in order. The calendar lookups read year, month and day digits straight
 * out of the capture-time text.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.PhotoFeedRepository.FeedFilter
import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

interface PhotoFeedRepository {

    /** Null fields don't filter; a [viewer] other than [userId] sees only album members. */
    data class FeedFilter(
        val userId: Int? = null,
        val contributorId: Int? = null,
        val year: Int? = null,
        val month: String? = null,
        val day: String? = null,
        val tag: String? = null,
        val mediaType: String? = null,
        val albumId: Int? = null,
        val startDate: String? = null,
        val endDate: String? = null,
        val viewer: Int? = null,
    )

    /** A page in [sort] ("ASC"/"DESC") order, and the next page's cursor (null on the last). */
    fun getPhotos(filter: FeedFilter, limit: Int, cursor: String?, sort: String): Pair<List<PhotoDto>, String?>
    fun getPhotosCount(filter: FeedFilter): Long
    fun projectIds(filter: FeedFilter, sort: String): List<Int>
    fun getYears(userId: Int): List<Int>
    fun getMonths(userId: Int, year: Int): List<Int>
    fun getDays(userId: Int, year: Int, month: Int): List<Int>
}

class ExposedPhotoFeedRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepo: TagRepository,
) : PhotoFeedRepository {

    override fun getPhotos(
        filter: FeedFilter,
        limit: Int,
        cursor: String?,
        sort: String,
    ): Pair<List<PhotoDto>, String?> = dbProvider.readTransaction {
        // The cursor is the next page's offset; one row more tells whether it exists.
        val offset = cursor?.toLongOrNull()?.coerceAtLeast(0) ?: 0
        // Example: limit 20 with cursor "40" fetches up to 21 rows from offset 40. If 21 rows come
        // back another page follows, so the cursor becomes "60". A missing, negative or
        // non-numeric cursor starts at 0.
        val rows = sorted(filter, sort).limit(limit + 1).offset(offset).toList()
        rows.take(limit).toPhotoDtos(tagRepo) to if (rows.size > limit) (offset + limit).toString() else null
    }

    override fun getPhotosCount(filter: FeedFilter): Long = dbProvider.readTransaction {
        filtered(filter).count()
    }

    override fun projectIds(filter: FeedFilter, sort: String): List<Int> =
        dbProvider.readTransaction { sorted(filter, sort).map { it[Photos.id].value } }

    /**
     * Capture times start with YYYY-MM-DD, so 1-based positions 1–4 hold the year, 6–7 the month
     * and 9–10 the day. The prefixes are zero-padded to match that layout.
     */
    override fun getYears(userId: Int): List<Int> = captureParts(userId, "", 1, 4)

    override fun getMonths(userId: Int, year: Int): List<Int> = captureParts(userId, "%04d-".format(year), 6, 2)

    override fun getDays(userId: Int, year: Int, month: Int): List<Int> =
        captureParts(userId, "%04d-%02d-".format(year, month), 9, 2)

    /** Distinct numbers at [start] of the capture times that begin with [prefix]. */
    private fun captureParts(userId: Int, prefix: String, start: Int, length: Int): List<Int> =
        dbProvider.readTransaction {
            val part = Photos.captureTime.substring(start, length)
            // The LIKE prefix limits rows to the requested year or month. Substrings that are not
            // numbers are dropped, and the rest are sorted numerically in memory.
            Photos.select(part)
                .where {
                    (Photos.userId eq userId) and (Photos.isTrashed eq false) and (Photos.captureTime like "$prefix%")
                }
                .withDistinct()
                .mapNotNull { it[part].toIntOrNull() }
                .sorted()
        }

    private fun sorted(filter: FeedFilter, sort: String): Query {
        // Any sort other than exactly "ASC" is descending. Photos with no capture time sort last
        // either way, and id breaks ties in the same direction, so offset paging sees a stable
        // order.
        val asc = sort == "ASC"
        return filtered(filter).orderBy(
            Photos.captureTime to if (asc) SortOrder.ASC_NULLS_LAST else SortOrder.DESC_NULLS_LAST,
            Photos.id to if (asc) SortOrder.ASC else SortOrder.DESC,
        )
    }

    private fun filtered(filter: FeedFilter): Query {
        val query = Photos.innerJoin(Users).selectAll().where { Photos.isTrashed eq false }
        filter.userId?.let { id -> query.andWhere { Photos.userId eq id } }
        filter.contributorId?.let { id -> query.andWhere { Photos.userId eq id } }
        // These conditions compare text cut from the capture time. A photo with no capture time
        // therefore drops out whenever year, month, day, startDate or endDate is set. Month and
        // day are padded, so "7" matches "07".
        filter.year?.let { year -> query.andWhere { Photos.captureTime.substring(1, 4) eq "%04d".format(year) } }
        filter.month?.let { month -> query.andWhere { Photos.captureTime.substring(6, 2) eq month.padStart(2, '0') } }
        filter.day?.let { day -> query.andWhere { Photos.captureTime.substring(9, 2) eq day.padStart(2, '0') } }
        // startDate and endDate compare the first ten characters as strings and are inclusive, so
        // they need the YYYY-MM-DD form.
        filter.startDate?.let { date -> query.andWhere { Photos.captureTime.substring(1, 10) greaterEq date } }
        filter.endDate?.let { date -> query.andWhere { Photos.captureTime.substring(1, 10) lessEq date } }
        filter.tag?.let { tag ->
            query.andWhere { Photos.id inSubQuery PhotoTags.select(PhotoTags.photoId).where { PhotoTags.name eq tag } }
        }
        // A null or unrecognised mediaType adds no condition.
        when (filter.mediaType) {
            MEDIA_TYPE_PHOTOS -> query.andWhere { Photos.isVideo eq false }
            MEDIA_TYPE_VIDEOS -> query.andWhere { Photos.isVideo eq true }
        }
        filter.albumId?.let { id ->
            query.andWhere {
                Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId).where { AlbumPhotos.albumId eq id }
            }
        }
        // A viewer other than the userId filter only sees photos that belong to at least one
        // album. This includes any viewer when userId is null.
        if (filter.viewer != null && filter.viewer != filter.userId) {
            query.andWhere { Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId) }
        }
        return query
    }
}
