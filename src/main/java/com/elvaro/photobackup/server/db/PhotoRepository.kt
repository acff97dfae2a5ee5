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
