/*
 * Fetches client feature settings from the accounts service and caches two of its flags as
 * booleans in SharedPreferences, which the two getters read back. Until a fetch succeeds with a
 * body, each getter returns false. The companion's getPreferences opens the private preferences
 * file by its fixed name.
 */
package com.pelmetia.mobile.config.account

import android.content.Context
import android.content.SharedPreferences
import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import com.pelmetia.mobile.api.dto.FeatureSettings
import java.io.IOException

class ClientConfigManager(
    private val accountsServiceProvider: AccountsServiceProvider,
    private val preferences: SharedPreferences,
    private val context: Context
) {
    fun fetchFeatures() {
        val userService = accountsServiceProvider.getService()

        // A failed request leaves the stored flags unchanged
        val currentConfigResponse = try {
            userService.getClientConfig().execute()
        } catch (e: IOException) {
            return
        }

        // When this check fails or body() is null, nothing is written and the earlier flags stay.
        if (currentConfigResponse.isSuccessful) {
            currentConfigResponse.body()?.let { config ->
                storeFeatures(config)
            }
        }
    }

    private fun storeFeatures(config: FeatureSettings) {
        // A null features object writes nothing, so earlier flags stay.
        config.features?.let {
            // A flag missing from the response is stored as false, replacing any earlier true; for
            // example, a null cksInternalIndicator gives false.
            val isAes256GcmEnabled = it.messageIntegrityAes256Gcm ?: false
            val isCksInternalIndicatorEnabled = it.cksInternalIndicator?.isEnabled ?: false
            // Both keys are written in one edit, and apply() saves them to disk asynchronously.
            preferences.edit()
                .putBoolean(MESSAGE_INTEGRITY_AES_256_GCM_KEY, isAes256GcmEnabled)
                .putBoolean(CKS_INTERNAL_INDICATOR_KEY, isCksInternalIndicatorEnabled)
                .apply()
        }
    }

    fun isMessageIntegrityAes256GcmEnabled(): Boolean =
        preferences.getBoolean(MESSAGE_INTEGRITY_AES_256_GCM_KEY, false)

    fun isCksInternalIndicatorEnabled(): Boolean =
        preferences.getBoolean(CKS_INTERNAL_INDICATOR_KEY, false)

    companion object {
        private const val CONFIG_PREFERENCES_NAME = "client_config_manager"
        private const val MESSAGE_INTEGRITY_AES_256_GCM_KEY = "messageIntegrityAes256Gcm"
        private const val CKS_INTERNAL_INDICATOR_KEY = "cksInternalIndicator"

        fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
