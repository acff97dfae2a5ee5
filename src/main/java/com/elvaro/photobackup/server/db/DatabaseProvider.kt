package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.jdbc.*
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.io.File

/** Runs blocks in database transactions; a block inside another joins the outer one. */
interface DatabaseProvider {
    fun <T> readTransaction(block: JdbcTransaction.() -> T): T
    fun <T> writeTransaction(block: JdbcTransaction.() -> T): T
}

object DefaultDatabaseProvider : DatabaseProvider {
    private lateinit var database: Database

    /** Opens [file], creates missing tables and stamps or migrates the schema. */
    fun connect(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        database = Database.connect("jdbc:sqlite:${file.path}", "org.sqlite.JDBC")
        writeTransaction {
            with(SchemaMigrations) {
                val fresh = isFresh()
                SchemaUtils.create(Users, Photos, Albums, AlbumPhotos, PhotoTags, AuditLog)
                migrate(fresh)
            }
        }
    }

    override fun <T> readTransaction(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    override fun <T> writeTransaction(block: JdbcTransaction.() -> T): T = transaction(database) { block() }
}
