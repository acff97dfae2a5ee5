/*
 * Creates a user profile and audits it under the new user's id in one write transaction.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.*

interface ProfileService {
    fun create(displayName: String): PhotoOwner
}

class DefaultProfileService(
    private val dbProvider: DatabaseProvider,
    private val userRepo: UserRepository,
    private val auditLogRepo: AuditLogRepository,
) : ProfileService {

    override fun create(displayName: String): PhotoOwner = dbProvider.writeTransaction {
        // The id exists only after the insert, so the audit entry follows it.
        userRepo.create(displayName).also { auditLogRepo.record(it.id, "profile.create", displayName) }
    }
}
