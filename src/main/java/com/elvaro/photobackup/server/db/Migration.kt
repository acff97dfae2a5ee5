package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * A single schema migration step.
 *
 * @param version    The schema version of this migration.
 * @param description Human-readable description.
 * @param apply      The block that performs the actual SQL mutations.
 */
class Migration(
    val version: Int,
    val description: String,
    val apply: JdbcTransaction.() -> Unit
)
