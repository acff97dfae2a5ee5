/*
 * Starts the server. main reads settings from environment variables into a ServerConfig and runs
 * Netty, and module opens the database before installing JSON negotiation and the routes.
 */
package com.elvaro.photobackup.server

import com.elvaro.photobackup.server.config.ServerConfig
import com.elvaro.photobackup.server.db.*
import com.elvaro.photobackup.server.routes.configureRouting
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.*
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import java.io.File

fun main() {
    val env = System.getenv()
    MediaUrls.version = env["PHOTOBACKUP_MEDIA_VERSION"].orEmpty()
    // Unset or unparsable values fall back to defaults. toBoolean is true only for "true" in any
    // letter case, so PHOTOBACKUP_TV=yes turns TV off.
    val config = ServerConfig(
        rootDir = File(env["PHOTOBACKUP_ROOT"] ?: "./data"),
        password = env["PHOTOBACKUP_PASSWORD"],
        tvEnabled = env["PHOTOBACKUP_TV"]?.toBoolean() ?: true,
        screenCacheMaxMb = env["PHOTOBACKUP_SCREEN_CACHE_MB"]?.toIntOrNull() ?: 512,
        hardDeleteEnabled = env["PHOTOBACKUP_HARD_DELETE"]?.toBoolean() ?: false,
    )
    val port = env["PHOTOBACKUP_PORT"]?.toIntOrNull() ?: 8080
    embeddedServer(Netty, port = port) { module(config) }.start(wait = true)
}

fun Application.module(config: ServerConfig) {
    // The database opens before any route is installed, so no request reaches an unconnected
    // provider.
    DefaultDatabaseProvider.connect(File(config.rootDir, "photobackup.db"))
    install(ContentNegotiation) { json() }
    configureRouting(config)
}
