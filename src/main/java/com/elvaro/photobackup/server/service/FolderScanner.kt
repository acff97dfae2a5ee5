/*
 * Imports files copied by hand into each user's storage folder. For every user it walks the
 * folder, leaving out hidden files and hidden subfolders, and drops paths the photo table already
 * records. It hands the rest to the importer, which returns null for bytes the user already has.
 * Each user gets an audit entry with their own counts, and the totals add up all users.
 */
package com.elvaro.photobackup.server.service

import com.elvaro.photobackup.server.db.*
import java.io.File

interface FolderScanner {
    /** Scans `<storageRoot>/<userId>` of every user; returns the imported and skipped (duplicate) counts. */
    fun scan(storageRoot: File): Pair<Int, Int>
}

class DefaultFolderScanner(
    private val userRepo: UserRepository,
    private val photoRepo: PhotoRepository,
    private val photoImporter: PhotoImporter,
    private val auditLogRepo: AuditLogRepository,
) : FolderScanner {

    override fun scan(storageRoot: File): Pair<Int, Int> {
        val counts = userRepo.all().map { user ->
            val folder = File(storageRoot, user.id.toString())
            val imported = folder.walkTopDown()
                .onEnter { it == folder || !it.isHidden }
                .filter { it.isFile && !it.isHidden }
                .map { it to it.relativeTo(folder).invariantSeparatorsPath }
                .filterNot { (_, filepath) -> photoRepo.hasFile(user.id, filepath) }
                .map { (file, filepath) -> photoImporter.import(user.id, file, filepath) != null }
                .toList()
            auditLogRepo.record(user.id, "scan", "imported ${imported.count { it }}, skipped ${imported.count { !it }}")
            imported
        }.flatten()
        return counts.count { it } to counts.count { !it }
    }
}
