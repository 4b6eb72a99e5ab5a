package com.pelmetia.mobile.analytics

import android.app.Application
import com.melletix.k9.Preferences
import com.pelmetia.mobile.FeatureFlags
import com.pelmetia.mobile.account.UserSettingsManager
import com.pelmetia.mobile.account.PelmetiaSettingsRepository

class AnalyticsInitializer(
    private val application: Application,
    private val preferences: Preferences,
    private val pelmetiaSettingsRepository: PelmetiaSettingsRepository
) {
    /**
     * Sets up the default tracker and error reporter.
     * Uses currently signed in account, or default otherwise.
     */
    fun initialize() {
        // With no default account, feedback counts as enabled, matching the repository default for
        // sendUsageFeedback.
        val account = preferences.defaultAccount
        val accountUuid = account?.uuid
        if (accountUuid != null) {
            initializeForAccount(accountUuid)
        } else {
            initializeForDefaultAccount(feedbackEnabled = true)
        }
    }

    /**
     * Sets up the default tracker and error reporter.
     * Uses the account represented by the passed in accountUuid.
     */
    fun initializeForAccount(accountUuid: String) {
        val feedbackEnabled = isUsageFeedbackEnabled(accountUuid)
        initializeForDefaultAccount(feedbackEnabled)
    }

    private fun isUsageFeedbackEnabled(accountUuid: String): Boolean =
        pelmetiaSettingsRepository.loadSettings(accountUuid).isSendUsageFeedback

    /**
     * Sets up the tracker and error reporter for the current user id.
     */
    private fun initializeForDefaultAccount(feedbackEnabled: Boolean) {
        // The tracker and reporter are keyed by this user id. The account UUID only decides
        // whether feedback is enabled.
        val accountId: String? = UserSettingsManager.getUserId()

        // Order matters. The error reporter is given Analytics.getInstance(), so the tracker must
        // be published first.
        setupTracker(accountId, feedbackEnabled)
        setupErrorReporter(accountId, feedbackEnabled)
    }

    /**
     * Initialize the default analytics [Analytics] tracker instance.
     */
    private fun setupTracker(accountId: String?, feedbackEnabled: Boolean) {
        val tracker =
            if (feedbackEnabled && FeatureFlags.isAmplitudeEnabled()) {
                AmplitudeAnalytics(application)
            } else {
                createDefaultTracker()
            }

        tracker
            .initialize(accountId)
        // The tracker is initialized before it is published, so getInstance never returns an
        // uninitialized tracker.
        Analytics.setInstance(tracker)
    }

    private fun createDefaultTracker(): Analytics = NoOpAnalytics()

    /**
     * Initialize the default analytics [CrashReporter] instance.
     */
    private fun setupErrorReporter(accountId: String?, feedbackEnabled: Boolean) {
        val reporter =
            if (feedbackEnabled && FeatureFlags.isCrashlyticsEnabled()) {
                CrashlyticsReporter(application, Analytics.getInstance())
            } else {
                LogCrashReporter()
            }

        reporter.initialize(accountId)
        CrashReporter.setInstance(reporter)
    }
}
