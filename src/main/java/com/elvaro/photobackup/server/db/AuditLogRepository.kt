/*
 * Appends audit entries stamped with the current time and reads back the newest ones.
 */
package com.elvaro.photobackup.server.db

import com.elvaro.photobackup.communication.model.AuditEntryDto
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.*

interface AuditLogRepository {
    fun record(userId: Int?, action: String, detail: String)
    fun recent(limit: Int): List<AuditEntryDto>
}

class ExposedAuditLogRepository(private val dbProvider: DatabaseProvider) : AuditLogRepository {

    override fun record(userId: Int?, action: String, detail: String) {
        dbProvider.writeTransaction {
            AuditLog.insert {
                // userId may be null, because the column is a plain nullable integer rather than a
                // reference to Users.
                it[AuditLog.userId] = userId
                it[AuditLog.action] = action
                it[AuditLog.detail] = detail
                it[createdAt] = nowIso()
            }
        }
    }

    override fun recent(limit: Int): List<AuditEntryDto> = dbProvider.readTransaction {
        // Descending id puts the newest entries first, since ids grow with each insert. At most
        // limit entries are returned.
        AuditLog.selectAll().orderBy(AuditLog.id, SortOrder.DESC).limit(limit).map {
            AuditEntryDto(it[AuditLog.id].value, it[AuditLog.userId], it[AuditLog.action], it[AuditLog.detail], it[AuditLog.createdAt])
        }
    }
}
