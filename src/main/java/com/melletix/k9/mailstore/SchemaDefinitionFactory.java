/*
 * Supplies the current database version and builds the definition that upgrades older databases to
 * it.
 */
package com.melletix.k9.mailstore;

/**
 * Lets the app own the message database schema: its version and its upgrade steps.
 */
public interface SchemaDefinitionFactory {
    int getDatabaseVersion();

    LockableDatabase.SchemaDefinition createSchemaDefinition(MigrationsHelper migrationsHelper);
}
