/*
 * Decides whether the default account can be used now, needs provisioning, or is missing.
 * resolveSetupState first checks the stored activation flag. When a feature flag is on and the
 * user settings reload, it returns Ready at once. Otherwise it asks the accounts service for app
 * ID bundles, sending an authorization header built for that service's base URL.
 */
package com.pelmetia.mobile.account

import com.melletix.k9.Account
import com.melletix.k9.Preferences
import com.pelmetia.mobile.FeatureFlags
import com.pelmetia.mobile.api.AuthHeaderProvider
import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import timber.log.Timber
import java.io.IOException

class AccountSetupChecker(
    private val accountsServiceProvider: AccountsServiceProvider,
    private val userSettingsManager: UserSettingsManager,
    private val preferences: Preferences,
    private val authorizationHeaderProvider: AuthHeaderProvider,
    private val pelmetiaSettingsRepository: PelmetiaSettingsRepository
) {

    sealed class SetupState {
        /**
         * Carries the default account that failed one of the checks.
         */
        class NeedsProvisioning(val account: Account) : SetupState()
        object Ready : SetupState()
        object NoAccount : SetupState()
    }

    /**
     * Any failure on the remote path returns NeedsProvisioning, never NoAccount. That covers a
     * missing header, an IOException, an unsuccessful response, a null or empty body, or an error
     * on the first bundle. Only a first bundle without an error gives Ready.
     */
    fun resolveSetupState(): SetupState {
        // Guard: no account configured
        val account = getCurrentAccount() ?: return SetupState.NoAccount
        val settings = pelmetiaSettingsRepository.loadSettings(account.uuid)
        // Guard: provisioning never completed
        if (!settings.isPelmetiaActivated) return SetupState.NeedsProvisioning(account)

        // Trust local settings if the feature flag is on and they loaded OK
        if (FeatureFlags.isLocalTrustEnabled() && userSettingsManager.reload()) {
            return SetupState.Ready
        }

        // Verify app ID bundles are available before trusting setup state
        val accountsService = accountsServiceProvider.getService()
        val authHeader = authorizationHeaderProvider.headerForUrlAndAccount(
            accountsService.baseUrl,
            account
        ) ?: return SetupState.NeedsProvisioning(account)
        val appIdBundles = try {
            accountsService.getAppIdBundle(authHeader).execute()
        } catch (e: IOException) {
            Timber.d(e, "Network error: %s", e.message)
            return SetupState.NeedsProvisioning(account)
        }
        if (!appIdBundles.isSuccessful) return SetupState.NeedsProvisioning(account)
        // The let block yields Unit unless it returns, so the elvis branch runs only for a null
        // body. A body of [] returns NeedsProvisioning from inside the let.
        appIdBundles.body()
            ?.let { bundles -> if (bundles.size < 1 || bundles[0].error != null) return SetupState.NeedsProvisioning(account) }
            ?: return SetupState.NeedsProvisioning(account)
        return SetupState.Ready
    }

    private fun getCurrentAccount(): Account? {
        return preferences.defaultAccount
    }
}
