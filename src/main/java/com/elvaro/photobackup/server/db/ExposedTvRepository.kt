/*
 * Answers the TV read API from the database: album summaries, a page of one album's media, a
 * random shuffle across all albums, an album's media count and the file record for one streamed
 * item. Every public method runs its queries inside one dbProvider.readTransaction call. They
 * share liveMembersOf, which joins album membership to photos and owners and drops trashed photos,
 * so counts, covers and pages all see the same set of rows. coverUrlFor runs its own queries
 * inside the caller's transaction, and all URLs come from MediaUrls, so they carry its current
 * version suffix.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.TvAlbumDto
import com.elvaro.photobackup.communication.model.TvMediaDto
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * [org.jetbrains.exposed] mapping of [TvRepository]: read-only TV queries that
 * exclude trashed photos and only expose photos that are members of an album
 * ([AlbumPhotos]) — there is no user scope.
 */
class ExposedTvRepository(private val dbProvider: DatabaseProvider) : TvRepository {

    /** SQLite's `RANDOM()`, emitted literally as an ordering expression. */
    private val sqliteRandom = object : Expression<Long>() {
        // Writes the function call as raw SQL text, and it is used only as a sort key, so ORDER BY
        // RANDOM() gives a fresh order on every query.
        override fun toQueryBuilder(queryBuilder: QueryBuilder) {
            queryBuilder.append("RANDOM()")
        }
    }

    /**
     * Albums are listed newest first, and a descending id breaks ties between equal creation times
     * so the order stays stable.
     */
    override fun albumSummaries(): List<TvAlbumDto> = dbProvider.readTransaction {
        val albums = Albums.innerJoin(Users)
            .selectAll()
            .orderBy(Albums.createdAt to SortOrder.DESC, Albums.id to SortOrder.DESC)
            .toList()
        // With no albums, the counting query is skipped.
        if (albums.isEmpty()) return@readTransaction emptyList()

        // Non-trashed member count per album, in one grouped aggregate.
        val memberCounts = AlbumPhotos.innerJoin(Photos)
            .select(AlbumPhotos.albumId, AlbumPhotos.photoId.count())
            .where { Photos.isTrashed eq false }
            .groupBy(AlbumPhotos.albumId)
            .associate { row ->
                row[AlbumPhotos.albumId].value to row[AlbumPhotos.photoId.count()].toInt()
            }

        // An album with no live members has no group row in memberCounts, so it shows 0; each
        // album also runs its own cover queries through coverUrlFor.
        albums.map { album ->
            val albumId = album[Albums.id].value
            TvAlbumDto(
                albumId = albumId,
                albumName = album[Albums.name],
                userName = album[Users.displayName],
                photoCount = memberCounts[albumId] ?: 0,
                coverUrl = coverUrlFor(albumId, album[Albums.coverPhotoId]?.value),
            )
        }
    }

    /**
     * The explicit cover when it is set and still a live member, else the
     * earliest by capture time (nulls last, ties by id). Returns the `/tv`
     * thumbnail URL, or null for an empty album.
     */
    private fun coverUrlFor(albumId: Int, coverPhotoId: Int?): String? {
        // Example: a cover id of 12 whose photo is trashed or no longer in the album finds no row,
        // so the expression falls through to the earliest live member; with a null cover id only
        // that fallback query runs.
        val cover = coverPhotoId?.let { id ->
            liveMembersOf(albumId).andWhere { Photos.id eq id }.firstOrNull()
        } ?: liveMembersOf(albumId)
            .orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
            .firstOrNull()
        // This is null only when neither query found a row, meaning the album has no live members.
        return cover?.let { MediaUrls.tvThumbnail(it[Photos.id].value) }
    }

    /**
     * Returns null for an unknown album id; here the count comes from counting liveMembersOf
     * directly instead of the grouped aggregate, but over the same rows.
     */
    override fun albumSummary(albumId: Int): TvAlbumDto? = dbProvider.readTransaction {
        val album = Albums.innerJoin(Users)
            .selectAll()
            .where { Albums.id eq albumId }
            .firstOrNull() ?: return@readTransaction null
        TvAlbumDto(
            albumId = albumId,
            albumName = album[Albums.name],
            userName = album[Users.displayName],
            photoCount = liveMembersOf(albumId).count().toInt(),
            coverUrl = coverUrlFor(albumId, album[Albums.coverPhotoId]?.value),
        )
    }

    /**
     * An unknown album gives an empty list, and the album name is read once and set on every item.
     */
    override fun albumMedia(albumId: Int, limit: Int, offset: Int): List<TvMediaDto> = dbProvider.readTransaction {
        val albumName = Albums.select(Albums.name)
            .where { Albums.id eq albumId }
            .firstOrNull()?.get(Albums.name) ?: return@readTransaction emptyList()
        // The id tie-break makes the order total, so pages do not overlap or skip items; a limit
        // of 20 with an offset of 40 returns the 41st to 60th live members.
        liveMembersOf(albumId)
            .orderBy(Photos.captureTime to SortOrder.ASC_NULLS_LAST, Photos.id to SortOrder.ASC)
            .limit(limit)
            .offset(offset.toLong())
            .map { photo ->
                val photoId = photo[Photos.id].value
                TvMediaDto(
                    id = photoId,
                    thumbUrl = MediaUrls.tvThumbnail(photoId),
                    screenUrl = MediaUrls.tvScreen(photoId),
                    isVideo = photo[Photos.isVideo],
                    captureTime = photo[Photos.captureTime],
                    userName = photo[Users.displayName],
                    albumName = albumName,
                )
            }
    }

    /**
     * Returns at most limit items, because the limit applies to joined membership rows before
     * duplicates are removed; a photo in two sampled albums uses two slots and yields one item.
     */
    override fun shuffledMedia(limit: Int): List<TvMediaDto> = dbProvider.readTransaction {
        // De-duplicate photos that sit in several albums (a shuffle is a flat
        // list of distinct items); the first album encountered names the row.
        val seen = HashSet<Int>()
        AlbumPhotos.innerJoin(Photos).innerJoin(Users)
            .join(Albums, JoinType.INNER, AlbumPhotos.albumId, Albums.id)
            .selectAll()
            .where { Photos.isTrashed eq false }
            .orderBy(sqliteRandom to SortOrder.ASC)
            .limit(limit)
            .mapNotNull { photo ->
                val photoId = photo[Photos.id].value
                // HashSet.add returns false for an id that is already present, so the repeated row
                // is dropped.
                if (!seen.add(photoId)) return@mapNotNull null // already emitted via another album
                TvMediaDto(
                    id = photoId,
                    thumbUrl = MediaUrls.tvThumbnail(photoId),
                    screenUrl = MediaUrls.tvScreen(photoId),
                    isVideo = photo[Photos.isVideo],
                    captureTime = photo[Photos.captureTime],
                    userName = photo[Users.displayName],
                    albumName = photo[Albums.name],
                )
            }
    }

    /**
     * Counts the same rows that albumMedia pages through.
     */
    override fun albumMediaCount(albumId: Int): Long = dbProvider.readTransaction {
        liveMembersOf(albumId).count()
    }

    override fun albumMediaFile(photoId: Int): TvMediaFile? = dbProvider.readTransaction {
        // Yields null when the id is unknown, trashed or not in any album; ownerId comes from the
        // photo's own userId column.
        Photos.innerJoin(Users)
            .selectAll()
            .where {
                (Photos.id eq photoId) and
                    (Photos.isTrashed eq false) and
                    // The TV only ever streams members of some album.
                    (Photos.id inSubQuery AlbumPhotos.select(AlbumPhotos.photoId))
            }
            .firstOrNull()?.toMediaFile()
    }

    /** Photos that are members of [albumId] and not in the trash. */
    private fun liveMembersOf(albumId: Int): Query =
        AlbumPhotos.innerJoin(Photos).innerJoin(Users)
            .selectAll()
            .where { (AlbumPhotos.albumId eq albumId) and (Photos.isTrashed eq false) }
}
