/*
 * Builds a Koin module that binds the encryption extractor and the schema definition factory to
 * their interfaces. getStorageModule returns that one module instance.
 */
package com.pelmetia.mobile.storage

import com.melletix.k9.crypto.EncryptionExtractor
import com.melletix.k9.mailstore.SchemaDefinitionFactory
import com.melletix.k9.message.extractors.MessagePreviewCreator
import org.koin.dsl.module.applicationContext

private val storageModule = applicationContext {
    bean<EncryptionExtractor> {
        SecureEmailEncryptionExtractor(MessagePreviewCreator.newInstance())
    }
    bean<SchemaDefinitionFactory> { StorageDatabaseConfig() }
}

fun getStorageModule() = storageModule
