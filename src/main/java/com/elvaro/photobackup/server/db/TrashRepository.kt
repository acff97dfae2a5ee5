/*
 * Lists, trashes, restores and purges photos by the isTrashed flag, running each call in one
 * transaction.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.PhotoDto
import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

interface TrashRepository {
    fun list(userId: Int): List<PhotoDto>
    /** Returns the photo's owner id, or null when the photo is unknown. */
    fun setTrashed(photoId: Int, trashed: Boolean): Int?
    /** Deletes the user's trashed photos, memberships and tags; returns their files. */
    fun purge(userId: Int): List<TvMediaFile>
}

class ExposedTrashRepository(
    private val dbProvider: DatabaseProvider,
    private val tagRepo: TagRepository,
) : TrashRepository {

    override fun list(userId: Int): List<PhotoDto> = dbProvider.readTransaction {
        // Most recently trashed photos come first. nowIso's fixed format lets the text column sort
        // by time, and id breaks ties.
        Photos.innerJoin(Users).selectAll()
            .where { (Photos.userId eq userId) and (Photos.isTrashed eq true) }
            .orderBy(Photos.trashedAt to SortOrder.DESC, Photos.id to SortOrder.DESC)
            .toList().toPhotoDtos(tagRepo)
    }

    override fun setTrashed(photoId: Int, trashed: Boolean): Int? = dbProvider.writeTransaction {
        val owner = photoOwnerId(photoId) ?: return@writeTransaction null
        Photos.update({ Photos.id eq photoId }) {
            it[isTrashed] = trashed
            // The flag and its timestamp change together: trashing stamps the time, and restoring
            // clears it.
            it[trashedAt] = if (trashed) nowIso() else null
        }
        owner
    }

    override fun purge(userId: Int): List<TvMediaFile> = dbProvider.writeTransaction {
        val trashed = Photos.selectAll().where { (Photos.userId eq userId) and (Photos.isTrashed eq true) }.toList()
        val ids = trashed.map { it[Photos.id] }
        // Memberships and tags are deleted before the photos they reference. An empty trash
        // deletes nothing and returns an empty list.
        AlbumPhotos.deleteWhere { photoId inList ids }
        PhotoTags.deleteWhere { photoId inList ids }
        Photos.deleteWhere { id inList ids }
        // File locations come from rows read before the delete, so the caller can still remove the
        // originals.
        trashed.map { it.toMediaFile() }
    }
}
