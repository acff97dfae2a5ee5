/*
 * Registers the given DatabaseProvider as a Koin singleton.
 */
package com.elvaro.photobackup.server.di

import com.elvaro.photobackup.server.db.DatabaseProvider
import org.koin.dsl.module

fun serverModule(databaseProvider: DatabaseProvider) = module {
    single<DatabaseProvider> { databaseProvider }
}
