/*
 * Lists, finds and creates users as PhotoOwner values, each in one transaction.
 */
package com.elvaro.photobackup.server.db

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.*

interface UserRepository {
    fun all(): List<PhotoOwner>
    fun owner(userId: Int): PhotoOwner?
    fun create(displayName: String): PhotoOwner
}

class ExposedUserRepository(private val dbProvider: DatabaseProvider) : UserRepository {

    override fun all(): List<PhotoOwner> = dbProvider.readTransaction {
        Users.selectAll().orderBy(Users.id).map { it.photoOwner() }
    }

    override fun owner(userId: Int): PhotoOwner? = dbProvider.readTransaction {
        Users.selectAll().where { Users.id eq userId }.firstOrNull()?.photoOwner()
    }

    override fun create(displayName: String): PhotoOwner = dbProvider.writeTransaction {
        // The result is built from the new row's generated id and the given name, so no second
        // read is needed.
        PhotoOwner(Users.insertAndGetId { it[Users.displayName] = displayName }.value, displayName)
    }
}
