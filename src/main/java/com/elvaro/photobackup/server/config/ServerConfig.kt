/*
 * Holds the server settings. default gives the same values main falls back to, with no password.
 */
package com.elvaro.photobackup.server.config

import java.io.File

data class ServerConfig(
    val rootDir: File,
    val password: String?,
    val tvEnabled: Boolean,
    val screenCacheMaxMb: Int,
    val hardDeleteEnabled: Boolean,
) {
    companion object {
        fun default(rootDir: File) = ServerConfig(rootDir, null, tvEnabled = true, screenCacheMaxMb = 512, hardDeleteEnabled = false)
    }
}
