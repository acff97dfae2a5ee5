package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.slf4j.LoggerFactory

/**
 * Version the database schema with SQLite's built-in `PRAGMA user_version`.
 *
 * Ship a change to the tables by appending a [Migration] to [steps]. A fresh database is stamped at
 * the latest version; only databases that already exist are upgraded through each pending step.
 */
object SchemaMigrations {

    /** Ordered migration steps; the step at position n must have version n + 1. */
    val steps: List<Migration> = listOf()

    /** Table whose presence marks an existing database. */
    private const val SENTINEL_TABLE = "users"

    fun JdbcTransaction.isFresh(): Boolean =
        exec("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '$SENTINEL_TABLE'") {
            // A null result from exec also counts as fresh, since only an explicit true means the
            // table exists.
            it.next()
        } != true

    fun JdbcTransaction.userVersion(): Int =
        exec("PRAGMA user_version") { rs ->
            rs.next()
            // A database never stamped reports 0.
            rs.getInt(1)
        } ?: 0

    fun JdbcTransaction.migrate(fresh: Boolean, steps: List<Migration> = SchemaMigrations.steps) {
        steps.forEachIndexed { position, step ->
            check(step.version == position + 1) {
                "migration ${step.version} is at position ${position + 1}; versions must run 1, 2, 3…"
            }
        }
        val latest = steps.size
        if (fresh) {
            setUserVersion(latest)
            return
        }
        val current = userVersion()
        if (current > latest) {
            logger.warn("Database is at schema version $current, newer than this build's $latest; continuing.")
            return
        }
        // Example: stored version 1 with three steps drops the first step and runs versions 2 and
        // 3.
        for (step in steps.drop(current)) {
            logger.info("Migrating database to schema version ${step.version}: ${step.description}")
            step.apply.invoke(this)
            setUserVersion(step.version)
        }
    }

    private fun JdbcTransaction.setUserVersion(version: Int) {
        exec("PRAGMA user_version = $version", explicitStatementType = StatementType.OTHER)
    }

    private val logger = LoggerFactory.getLogger(SchemaMigrations::class.java)
}
