/*
 * Gates app start on a stored schema number. checkUpgrade compares the number kept in the
 * "upgrade_databases" preferences with the current schema version. When they differ, it shows this
 * screen in front of the caller and passes the caller's intent as an extra. With no accounts, the
 * current version is recorded at once and nothing is shown.
 */
package com.pelmetia.mobile.common.database

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.melletix.k9.DI
import com.melletix.k9.Preferences
import com.melletix.k9.mailstore.LocalStoreProvider
import com.melletix.k9.mailstore.SchemaDefinitionFactory
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.common.activity.BaseActivity
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg

/**
 * Brings the message databases up to the schema version before the app goes on. Opening an
 * account's local store runs its migrations; once all are open the version is recorded and the
 * intent that started the app is relaunched.
 */
class UpgradeDatabasesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain TextView holding the upgrade message is the whole layout; the screen takes no
        // input.
        setContentView(TextView(this).apply { setText(R.string.upgrade_databases_message) })

        launch(UI) {
            // await waits until upgradeDatabases has opened every database and written the
            // version, so the start intent is only relaunched after that.
            bg { upgradeDatabases(applicationContext) }.await()
            // When the extra is missing, nothing is relaunched and the screen just closes.
            intent.getParcelableExtra<Intent>(EXTRA_START_INTENT)?.let { startActivity(it) }
            finish()
        }
    }

    companion object {
        private const val EXTRA_START_INTENT = "startIntent"
        private const val PREFERENCES_NAME = "upgrade_databases"
        private const val KEY_DATABASE_VERSION = "databaseVersion"

        /**
         * Starts the upgrade screen, carrying the original intent, when a message database may be
         * older than the schema; returns whether it did.
         */
        @JvmStatic
        fun checkUpgrade(activity: Activity, startIntent: Intent): Boolean {
            // With no accounts there is nothing to migrate. apply updates the in-memory
            // preferences at once, so the read below already sees the current version and returns
            // false.
            if (DI.get<Preferences>().accounts.isEmpty()) {
                markUpToDate(activity)
            }
            // Any difference counts, including a stored number higher than the schema version. 0
            // means nothing was ever recorded, so a first run with accounts shows the screen.
            if (storedVersion(activity) == currentVersion()) {
                return false
            }
            val intent = Intent(activity, UpgradeDatabasesActivity::class.java)
            intent.putExtra(EXTRA_START_INTENT, startIntent)
            activity.startActivity(intent)
            return true
        }

        private fun upgradeDatabases(context: Context) {
            val localStoreProvider = DI.get<LocalStoreProvider>()
            for (account in DI.get<Preferences>().accounts) {
                // The returned database is not used; only opening it matters.
                localStoreProvider.getLocalStore(account).getDatabase()
            }
            // Written only after every account has opened. If one throws, the version is not
            // recorded and the screen appears again on the next start.
            markUpToDate(context)
        }

        private fun currentVersion() = DI.get<SchemaDefinitionFactory>().getDatabaseVersion()

        private fun storedVersion(context: Context) =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(KEY_DATABASE_VERSION, 0)

        private fun markUpToDate(context: Context) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_DATABASE_VERSION, currentVersion()).apply()
        }
    }
}
