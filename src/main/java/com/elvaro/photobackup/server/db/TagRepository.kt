/*
 * Reads and changes photo tags. add and remove look up the photo's owner first and touch PhotoTags
 * only when an owner is found.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

interface TagRepository {
    fun tagsFor(photoIds: List<Int>): Map<Int, List<String>>
    /** [add] and [remove] return the photo's owner id, or null when it is unknown. */
    fun add(photoId: Int, name: String): Int?
    fun remove(photoId: Int, name: String): Int?
    fun tagsOf(userId: Int): List<String>
}

class ExposedTagRepository(private val dbProvider: DatabaseProvider) : TagRepository {

    override fun tagsFor(photoIds: List<Int>): Map<Int, List<String>> = dbProvider.readTransaction {
        // Rows are ordered by name before grouping, so each photo's list is alphabetical. Photos
        // without tags have no key in the map.
        PhotoTags.selectAll().where { PhotoTags.photoId inList photoIds }
            .orderBy(PhotoTags.name)
            .groupBy({ it[PhotoTags.photoId].value }, { it[PhotoTags.name] })
    }

    override fun add(photoId: Int, name: String): Int? = dbProvider.writeTransaction {
        // insertIgnore makes re-adding an existing tag a no-op that still returns the owner.
        photoOwnerId(photoId)?.also { PhotoTags.insertIgnore { it[PhotoTags.photoId] = photoId; it[PhotoTags.name] = name } }
    }

    override fun remove(photoId: Int, name: String): Int? = dbProvider.writeTransaction {
        photoOwnerId(photoId)?.also { PhotoTags.deleteWhere { (PhotoTags.photoId eq photoId) and (PhotoTags.name eq name) } }
    }

    override fun tagsOf(userId: Int): List<String> = dbProvider.readTransaction {
        // Lists each distinct tag name used on the user's non-trashed photos, in alphabetical
        // order.
        PhotoTags.innerJoin(Photos).select(PhotoTags.name)
            .where { (Photos.userId eq userId) and (Photos.isTrashed eq false) }
            .withDistinct()
            .orderBy(PhotoTags.name)
            .map { it[PhotoTags.name] }
    }
}
