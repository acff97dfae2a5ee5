/*
 * Adds or removes a tag name on a photo inside a write transaction, auditing the change under the
 * photo owner's id. Both operations go through change, which receives the repository function. A
 * null result from it means the photo is unknown, and nothing is audited.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.*

interface TagService {
    fun tag(photoId: Int, name: String): Boolean
    fun untag(photoId: Int, name: String): Boolean
}

class DefaultTagService(
    private val dbProvider: DatabaseProvider,
    private val tagRepo: TagRepository,
    private val userRepo: UserRepository,
    private val auditLogRepo: AuditLogRepository,
) : TagService {

    override fun tag(photoId: Int, name: String): Boolean = change("tag.add", photoId, name, tagRepo::add)

    override fun untag(photoId: Int, name: String): Boolean = change("tag.remove", photoId, name, tagRepo::remove)

    private fun change(action: String, photoId: Int, name: String, apply: (Int, String) -> Int?) =
        dbProvider.writeTransaction {
            val owner = apply(photoId, name) ?: return@writeTransaction false
            auditLogRepo.record(owner, action, "photo $photoId: $name")
            true
        }
}
