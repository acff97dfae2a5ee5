/*
 * Converts photo data into PhotoDto objects along two paths: one from a queried Photos row plus
 * separately supplied tags and owner, and one from a NewPhoto just stored under its assigned id.
 * Both paths take the id and owner fields from their arguments and build the thumbnail, content
 * and screen URLs through MediaUrls. photoOwner reads the owner from a row whose query joined
 * Users, so a caller can pass the result straight to the row conversion.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/** Media-type tokens. */
const val MEDIA_TYPE_PHOTOS = "photos"
const val MEDIA_TYPE_VIDEOS = "videos"

/**
 * Map a [Photos] row to a [PhotoDto]. Tags are passed in rather than queried
 * per-row.
 */
fun ResultRow.toPhotoDto(tagsList: List<String>, owner: PhotoOwner): PhotoDto {
    // The row's id fills both the id field and the three URL builders, so every URL points at this
    // photo.
    val id = this[Photos.id].value

    // userId and displayName come from owner, not from the row, so this conversion reads no Users
    // columns itself.
    return PhotoDto(
        id = id,
        userId = owner.id,
        displayName = owner.displayName,
        originalFilename = this[Photos.originalFilename],
        fileSize = this[Photos.fileSize],
        sha256 = this[Photos.sha256],
        captureTime = this[Photos.captureTime],
        uploadTime = this[Photos.uploadTime],
        latitude = this[Photos.latitude],
        longitude = this[Photos.longitude],
        locationName = this[Photos.locationName],
        cameraModel = this[Photos.cameraModel],
        tags = tagsList,
        thumbUrl = MediaUrls.thumbnail(id),
        mediaUrl = MediaUrls.content(id),
        screenUrl = MediaUrls.screen(id),
        isVideo = this[Photos.isVideo],
        isTrashed = this[Photos.isTrashed],
        trashedAt = this[Photos.trashedAt],
    )
}

/** Read a row's owner — safe to call in any row where [Users] is joined. */
fun ResultRow.photoOwner() = PhotoOwner(
    id = this[Users.id].value,
    displayName = this[Users.displayName],
)

/** Map joined [Photos]/[Users] rows to [PhotoDto]s, with the tags of all of them read at once. */
fun List<ResultRow>.toPhotoDtos(tagRepo: TagRepository): List<PhotoDto> {
    val tags = tagRepo.tagsFor(map { it[Photos.id].value })
    return map { it.toPhotoDto(tags[it[Photos.id].value].orEmpty(), it.photoOwner()) }
}

/** The owner of [photoId], or null when it is unknown; call it inside a transaction. */
fun photoOwnerId(photoId: Int): Int? =
    Photos.select(Photos.userId).where { Photos.id eq photoId }.firstOrNull()?.get(Photos.userId)?.value

fun ResultRow.toMediaFile() =
    TvMediaFile(this[Photos.userId].value, this[Photos.filepath], this[Photos.sha256], this[Photos.isVideo])

/** Build a [PhotoDto] from a [NewPhoto] and its assigned id. */
fun NewPhoto.toPhotoDto(photoId: Int, owner: PhotoOwner, uploadTime: String): PhotoDto = PhotoDto(
    id = photoId,
    userId = owner.id,
    displayName = owner.displayName,
    originalFilename = originalFilename,
    fileSize = fileSize,
    sha256 = sha256,
    captureTime = captureTime,
    uploadTime = uploadTime,
    latitude = latitude,
    longitude = longitude,
    locationName = locationName,
    cameraModel = cameraModel,
    tags = emptyList(),
    thumbUrl = MediaUrls.thumbnail(photoId),
    mediaUrl = MediaUrls.content(photoId),
    screenUrl = MediaUrls.screen(photoId),
    isVideo = isVideo,
    isTrashed = false, // a new item is never in the trash
    trashedAt = null,
)

interface PhotoRepository {
    /** Ids of the user's photos that are not in the trash. */
    fun getPhotoIds(userId: Int): List<Int>
    fun get(photoId: Int): PhotoDto?
    fun mediaFile(photoId: Int): TvMediaFile?
    fun findBySha256(userId: Int, sha256: String): Int?
    fun hasFile(userId: Int, filepath: String): Boolean
    /** Stores [photo] and bumps its owner's generation in the same transaction. */
    fun insert(photo: NewPhoto): PhotoDto
}

class ExposedPhotoRepository(
    private val dbProvider: DatabaseProvider,
    private val userRepo: UserRepository,
    private val tagRepo: TagRepository,
) : PhotoRepository {

    override fun getPhotoIds(userId: Int): List<Int> = dbProvider.readTransaction {
        Photos.select(Photos.id)
            .where { (Photos.userId eq userId) and (Photos.isTrashed eq false) }
            .orderBy(Photos.id)
            .map { it[Photos.id].value }
    }

    override fun get(photoId: Int): PhotoDto? = dbProvider.readTransaction {
        Photos.innerJoin(Users).selectAll().where { Photos.id eq photoId }.toList().toPhotoDtos(tagRepo).firstOrNull()
    }

    override fun mediaFile(photoId: Int): TvMediaFile? = dbProvider.readTransaction {
        Photos.selectAll().where { Photos.id eq photoId }.firstOrNull()?.toMediaFile()
    }

    override fun findBySha256(userId: Int, sha256: String): Int? = dbProvider.readTransaction {
        Photos.select(Photos.id)
            .where { (Photos.userId eq userId) and (Photos.sha256 eq sha256) }
            .firstOrNull()?.get(Photos.id)?.value
    }

    override fun hasFile(userId: Int, filepath: String): Boolean = dbProvider.readTransaction {
        !Photos.select(Photos.id).where { (Photos.userId eq userId) and (Photos.filepath eq filepath) }.empty()
    }

    override fun insert(photo: NewPhoto): PhotoDto = dbProvider.writeTransaction {
        val owner = checkNotNull(userRepo.owner(photo.userId)) { "unknown user ${photo.userId}" }
        val uploadTime = nowIso()
        val id = Photos.insertAndGetId {
            it[userId] = photo.userId
            it[filepath] = photo.filepath
            it[originalFilename] = photo.originalFilename
            it[fileSize] = photo.fileSize
            it[sha256] = photo.sha256
            it[captureTime] = photo.captureTime
            it[Photos.uploadTime] = uploadTime
            it[latitude] = photo.latitude
            it[longitude] = photo.longitude
            it[locationName] = photo.locationName
            it[cameraModel] = photo.cameraModel
            it[isVideo] = photo.isVideo
        }
        bumpGeneration(photo.userId)
        photo.toPhotoDto(id.value, owner, uploadTime)
    }
}
