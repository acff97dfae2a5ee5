/*
 * Reads and increments the per-user generation counter kept in the Users table; get yields null
 * for an unknown user.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.*
import org.jetbrains.exposed.v1.jdbc.*

interface LibraryGenerationRepository {
    fun get(userId: Int): Long?
    fun bump(userId: Int)
}

class ExposedLibraryGenerationRepository(private val dbProvider: DatabaseProvider) : LibraryGenerationRepository {

    override fun get(userId: Int): Long? = dbProvider.readTransaction {
        Users.select(Users.generation).where { Users.id eq userId }.firstOrNull()?.get(Users.generation)
    }

    override fun bump(userId: Int) {
        // The increment runs as one SQL UPDATE of generation + 1, so no value is read first. An
        // unknown user updates no row.
        dbProvider.writeTransaction { bumpGeneration(userId) }
    }
}

/** Adds one to the user's library generation; call it inside a transaction. */
fun bumpGeneration(userId: Int) = Users.update({ Users.id eq userId }) { it[generation] = generation + 1 }
