package com.pelmetia.mobile.common.intent

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable

class OpenWithIntentBuilder(context: Context) {

    private val packageManager: PackageManager = context.getPackageManager()
    private val packageName: String = context.getPackageName()

    fun buildOpenIntent(uri: Uri): Intent? {
        // Activities are matched against this placeholder rather than the given uri; the real uri
        // is only put on the per-app intents below.
        val baseIntent = Intent(Intent.ACTION_VIEW).apply {
            //set uri to dummy value to force data of this intent to return other apps
            //filtered by appropriate data check
            data = Uri.parse("https://dummy.example/")
        }
        val targetIntents = findTargetIntents(baseIntent, uri)
        // No matching app gives null; a single match is returned directly, without a chooser.
        return when (targetIntents.size) {
            0 -> null
            1 -> targetIntents[0]
            else -> createChooserIntent(targetIntents)
        }
    }

    private fun findTargetIntents(baseIntent: Intent, uri: Uri): List<Intent> {
        val matchedInfoList = packageManager.queryIntentActivities(
            baseIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        return matchedInfoList.asSequence()
            .map { it.activityInfo } //will query all apps that match the right data intent
            .filter { it.enabled && it.packageName != packageName } // remove own package
            .map {
                Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                    component = ComponentName(
                        it.packageName,
                        it.name
                    )
                }
            }.toList()
    }

    //presents app choose dialog if more than one top matching intent is available
    private fun createChooserIntent(targetIntents: List<Intent>): Intent {
        val first = targetIntents.first()
        // With three matches, the first becomes the chooser target and the other two go into
        // EXTRA_INITIAL_INTENTS.
        val remaining = targetIntents.drop(1).toTypedArray<Parcelable>()

        val intent =
            Intent.createChooser(first, "Open with…")
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, remaining)
        return intent
    }
}
