/*
 * Gives the database layer its schema version and a schema definition built around the supplied
 * migrations helper. The version, 69, equals the highest step that DatabaseMigrations checks, so a
 * database already at this version skips every migration step.
 */
package com.pelmetia.mobile.storage

import com.melletix.k9.mailstore.LockableDatabase
import com.melletix.k9.mailstore.MigrationsHelper
import com.melletix.k9.mailstore.SchemaDefinitionFactory

class StorageDatabaseConfig : SchemaDefinitionFactory {
    private val version = 69

    override fun getDatabaseVersion(): Int {
        return version
    }

    override fun createSchemaDefinition(migrationsHelper: MigrationsHelper): LockableDatabase.SchemaDefinition {
        return StorageSchemaDefinition(migrationsHelper)
    }
}
