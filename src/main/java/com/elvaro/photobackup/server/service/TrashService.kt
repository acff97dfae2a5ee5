/*
 * Moves photos in and out of a trash state and empties it for good. Trashing, restoring and
 * purging each bump the owner's library generation and write an audit entry in one write
 * transaction. Purging then deletes the stored files and their cached scaled copies.
 * DefaultMediaService's delete is only a move to the trash.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.communication.model.PhotoDto
import com.elvaro.photobackup.server.db.*
import java.io.File

interface TrashService {
    /** [trash] and [restore] are false when the photo is unknown. */
    fun trash(photoId: Int): Boolean
    fun restore(photoId: Int): Boolean
    fun list(userId: Int): List<PhotoDto>
    fun purgeAll(userId: Int, rootDir: File): Int
}

class DefaultTrashService(
    private val dbProvider: DatabaseProvider,
    private val trashRepo: TrashRepository,
    private val tagRepo: TagRepository,
    private val libGenRepo: LibraryGenerationRepository,
    private val auditLogRepo: AuditLogRepository,
    private val screenCacheManager: ScreenCacheManager,
) : TrashService {

    override fun trash(photoId: Int): Boolean = setTrashed(photoId, true)

    override fun restore(photoId: Int): Boolean = setTrashed(photoId, false)

    override fun list(userId: Int): List<PhotoDto> = trashRepo.list(userId)

    override fun purgeAll(userId: Int, rootDir: File): Int {
        // Rows change inside the transaction; files are deleted only after it returns, so a failed
        // transaction leaves every file in place.
        val files = dbProvider.writeTransaction {
            trashRepo.purge(userId).also {
                libGenRepo.bump(userId)
                auditLogRepo.record(userId, "trash.purge", "${it.size} photos")
            }
        }
        files.forEach {
            // Each purged row gives its stored file under rootDir and its hash, whose cached sizes
            // are then evicted.
            it.fileIn(rootDir).delete()
            screenCacheManager.evict(it.sha256)
        }
        return files.size
    }

    private fun setTrashed(photoId: Int, trashed: Boolean): Boolean = dbProvider.writeTransaction {
        // A null owner means the photo is unknown, so nothing is bumped or audited.
        val owner = trashRepo.setTrashed(photoId, trashed) ?: return@writeTransaction false
        libGenRepo.bump(owner)
        auditLogRepo.record(owner, if (trashed) "photo.trash" else "photo.restore", "photo $photoId")
        true
    }
}

interface MediaService {
    fun delete(photoId: Int): Boolean
}

class DefaultMediaService(
    private val dbProvider: DatabaseProvider,
    private val photoRepo: PhotoRepository,
    private val tagRepo: TagRepository,
    private val auditLogRepo: AuditLogRepository,
    private val trashService: TrashService,
) : MediaService {

    override fun delete(photoId: Int): Boolean = trashService.trash(photoId)
}
