/*
 * Album writes, each in one write transaction that leaves an audit entry under the album owner's
 * id. create checks the user before inserting. addPhoto checks that both the album and the photo
 * exist before linking them. A failed check writes nothing.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.AlbumDto
import com.elvaro.photobackup.server.db.*

interface AlbumService {
    /** The new album, or null for an unknown user. */
    fun create(userId: Int, name: String, coverPhotoId: Int?): AlbumDto?
    /** False when the album or the photo is unknown. */
    fun addPhoto(albumId: Int, photoId: Int): Boolean
}

class DefaultAlbumService(
    private val dbProvider: DatabaseProvider,
    private val albumRepo: AlbumRepository,
    private val auditLogRepo: AuditLogRepository,
    private val photoRepo: PhotoRepository,
    private val userRepo: UserRepository,
) : AlbumService {

    override fun create(userId: Int, name: String, coverPhotoId: Int?): AlbumDto? = dbProvider.writeTransaction {
        // The owner row itself is unused; only its absence stops the insert.
        userRepo.owner(userId) ?: return@writeTransaction null
        albumRepo.create(userId, name, coverPhotoId).also { auditLogRepo.record(userId, "album.create", "album ${it.id}: $name") }
    }

    override fun addPhoto(albumId: Int, photoId: Int): Boolean = dbProvider.writeTransaction {
        // The album row is kept because its userId is the owner the audit entry is filed under.
        val album = albumRepo.get(albumId) ?: return@writeTransaction false
        photoRepo.mediaFile(photoId) ?: return@writeTransaction false
        albumRepo.addPhoto(albumId, photoId)
        auditLogRepo.record(album.userId, "album.add", "album $albumId: photo $photoId")
        true
    }
}
