package com.elvaro.photobackup.server.service

import java.io.File
import java.util.UUID

object ServerIdentity {
    /** The UUID kept in `<root>/server-id`, made on first use. */
    @Synchronized
    fun id(rootDir: File): String {
        val file = File(rootDir, "server-id")
        if (file.isFile) return file.readText().trim()
        rootDir.mkdirs()
        return UUID.randomUUID().toString().also { file.writeText(it) }
    }
}
