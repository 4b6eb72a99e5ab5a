/*
 * Stores one account's settings, as a PelmetiaSettings value, in that account's SharedPreferences
 * file. loadSettings builds the value from stored keys with fixed defaults, and saveSettings
 * writes every field back in one edit. The copy-based setters change one field, save the whole
 * result through saveSettings and return it, so callers should keep the returned object. The
 * uuid-based setters write a single key only. All methods share the per-account file that
 * getPreferences opens, so the last write to a key wins.
 */
package com.pelmetia.mobile.account

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * Each account's settings live in their own SharedPreferences file, named "pelmetia_settings_"
 * followed by the account UUID.
 */
class PelmetiaSettingsRepository(private val context: Context) {
    /**
     * Missing keys fall back to defaults: false for every boolean except isSendUsageFeedback,
     * which is true, and null for appId. A new or deleted account therefore reads with usage
     * feedback on and everything else off.
     */
    fun loadSettings(accountUuid: String): PelmetiaSettings {
        val preferences = getPreferences(accountUuid)
        return PelmetiaSettings(
            accountUuid = accountUuid,
            isShowAllContainingSecureMessageAsSecure = preferences.getBoolean(SHOW_ALL_CONTAINING_SECURE_MESSAGE_AS_SECURE, false),
            isGoogleAccount = preferences.getBoolean(IS_GOOGLE_ACCOUNT, false),
            isForceProvisionCommand = preferences.getBoolean(FORCE_PROVISION_COMMAND, false),
            appId = preferences.getString(APP_ID, null),
            isPelmetiaActivated = preferences.getBoolean(IS_PELMETIA_ACTIVATED, false),
            isViewSecureEmailOnly = preferences.getBoolean(VIEW_SECURE_EMAIL_ONLY, false),
            isSendUsageFeedback = preferences.getBoolean(IS_SEND_USAGE_FEEDBACK, true),
            isNotifySecureMessagesOnly = preferences
                .getBoolean(IS_NOTIFY_SECURE_MESSAGES_ONLY, false),
            isSecurityLock = preferences.getBoolean(SECURITY_LOCK, false),
            isGoogleSyncDeleteEmailAsTrash = preferences.getBoolean(GOOGLE_SYNC_DELETE_EMAIL_AS_TRASH, false)
        )
    }

    fun saveSettings(pelmetiaSettings: PelmetiaSettings) {
        // Writes every field, so saving a PelmetiaSettings loaded earlier overwrites keys changed
        // since, including those set by the single-key setters below.
        val editor = getPreferences(pelmetiaSettings.accountUuid).edit()
        editor.putBoolean(SHOW_ALL_CONTAINING_SECURE_MESSAGE_AS_SECURE, pelmetiaSettings.isShowAllContainingSecureMessageAsSecure)
        editor.putBoolean(IS_GOOGLE_ACCOUNT, pelmetiaSettings.isGoogleAccount)
        editor.putBoolean(FORCE_PROVISION_COMMAND, pelmetiaSettings.isForceProvisionCommand)
        // A null appId passed to putString removes the key, so a later loadSettings reads null
        // again.
        editor.putString(APP_ID, pelmetiaSettings.appId)
        editor.putBoolean(IS_PELMETIA_ACTIVATED, pelmetiaSettings.isPelmetiaActivated)
        editor.putBoolean(VIEW_SECURE_EMAIL_ONLY, pelmetiaSettings.isViewSecureEmailOnly)
        editor.putBoolean(IS_SEND_USAGE_FEEDBACK, pelmetiaSettings.isSendUsageFeedback)
        editor.putBoolean(IS_NOTIFY_SECURE_MESSAGES_ONLY, pelmetiaSettings.isNotifySecureMessagesOnly)
        editor.putBoolean(SECURITY_LOCK, pelmetiaSettings.isSecurityLock)
        editor.putBoolean(GOOGLE_SYNC_DELETE_EMAIL_AS_TRASH, pelmetiaSettings.isGoogleSyncDeleteEmailAsTrash)
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // loadSettings right after this in the same process already sees the new values.
        editor.apply()
    }

    fun deleteSettings(accountUuid: String) {
        // commit clears the keys synchronously before the file is removed. Below API 24, where
        // deleteSharedPreferences is missing, the empty file stays and loadSettings returns
        // defaults.
        getPreferences(accountUuid).edit().clear().commit()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(PELMETIA_SETTINGS + accountUuid)
        }
    }

    /**
     * The same name returns the same cached instance within a process. That lets every method here
     * see the others' pending edits.
     */
    private fun getPreferences(accountUuid: String): SharedPreferences =
        context.getSharedPreferences(PELMETIA_SETTINGS + accountUuid, Context.MODE_PRIVATE)

    fun setShowAllContainingSecureMessageAsSecure(
        settings: PelmetiaSettings,
        enabled: Boolean
    ): PelmetiaSettings {
        // Only this field differs from settings, but saveSettings rewrites every key from
        // settings. Any stale field in the passed object overwrites the stored value, for example
        // a single-key change made through setSecurityLock after settings was loaded.
        val newSettings = settings.copy(isShowAllContainingSecureMessageAsSecure = enabled)
        saveSettings(newSettings)

        return newSettings
    }

    fun setGoogleAccount(settings: PelmetiaSettings, enabled: Boolean): PelmetiaSettings {
        val newSettings = settings.copy(isGoogleAccount = enabled)
        saveSettings(newSettings)

        return newSettings
    }

    fun setForceProvisionCommand(settings: PelmetiaSettings, enabled: Boolean): PelmetiaSettings {
        val newSettings = settings.copy(isForceProvisionCommand = enabled)
        saveSettings(newSettings)

        return newSettings
    }

    /**
     * Passing null clears the stored id, because saveSettings removes the key.
     */
    fun setAppId(settings: PelmetiaSettings, appId: String?): PelmetiaSettings {
        val newSettings = settings.copy(appId = appId)
        saveSettings(newSettings)

        return newSettings
    }

    fun setPelmetiaActivated(settings: PelmetiaSettings, enabled: Boolean): PelmetiaSettings {
        val newSettings = settings.copy(isPelmetiaActivated = enabled)
        saveSettings(newSettings)

        return newSettings
    }

    /**
     * Unlike the setters above, this writes only one key and returns nothing. A PelmetiaSettings
     * object a caller already holds keeps the old value, and saving that object restores it.
     */
    fun setViewSecureEmailOnly(accountUuid: String, enabled: Boolean) {
        val preferences = getPreferences(accountUuid)
        val editor = preferences.edit()
        editor.putBoolean(VIEW_SECURE_EMAIL_ONLY, enabled)
        editor.apply()
    }

    /**
     * AnalyticsInitializer reads this key when it initializes. Changing it here does not affect
     * trackers that are already set up until initialization runs again.
     */
    fun setSendUsageFeedback(accountUuid: String, enabled: Boolean) {
        val preferences = getPreferences(accountUuid)
        val editor = preferences.edit()
        editor.putBoolean(IS_SEND_USAGE_FEEDBACK, enabled)
        editor.apply()
    }

    fun setNotifySecureMessagesOnly(accountUuid: String, enabled: Boolean) {
        val preferences = getPreferences(accountUuid)
        val editor = preferences.edit()
        editor.putBoolean(IS_NOTIFY_SECURE_MESSAGES_ONLY, enabled)
        editor.apply()
    }

    /**
     * No single-key setter exists for isGoogleSyncDeleteEmailAsTrash, so that field is written
     * only through saveSettings.
     */
    fun setSecurityLock(accountUuid: String, enabled: Boolean) {
        val preferences = getPreferences(accountUuid)
        val editor = preferences.edit()
        editor.putBoolean(SECURITY_LOCK, enabled)
        editor.apply()
    }

    companion object {
        /**
         * The account UUID is appended to this prefix to form the file name. Changing the prefix
         * leaves existing files unread, and every account then loads defaults.
         */
        private const val PELMETIA_SETTINGS = "pelmetia_settings_"
        /**
         * These key strings are what is on disk. Renaming one makes its stored value read as the
         * default from loadSettings.
         */
        private const val SHOW_ALL_CONTAINING_SECURE_MESSAGE_AS_SECURE =
            "showAllContainingSecureMessageAsSecure"
        private const val IS_GOOGLE_ACCOUNT = "isGoogleAccount"
        private const val FORCE_PROVISION_COMMAND = "forceProvisionCommand"
        private const val APP_ID = "appId"
        private const val IS_PELMETIA_ACTIVATED = "isPelmetiaActivated"
        private const val VIEW_SECURE_EMAIL_ONLY = "viewSecureEmailOnly"
        private const val IS_SEND_USAGE_FEEDBACK = "isSendUsageFeedback"
        private const val IS_NOTIFY_SECURE_MESSAGES_ONLY = "isNotifySecureMessagesOnly"
        private const val SECURITY_LOCK = "securityLock"
        private const val GOOGLE_SYNC_DELETE_EMAIL_AS_TRASH = "googleSyncDeleteEmailAsTrash"
    }
}
