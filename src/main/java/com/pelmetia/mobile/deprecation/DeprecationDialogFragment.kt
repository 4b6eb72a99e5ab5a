/*
 * Shows a deprecation prompt that cannot be cancelled and offers install, learn-more and later
 * buttons. show is the entry point: it ignores activities that are not a FragmentActivity and does
 * nothing when a fragment with this tag already exists, so repeated calls leave a single dialog.
 * Each button records an OptionSelectedEvent through Analytics before it acts, and the two link
 * buttons start view intents from the hosting activity.
 */
package com.pelmetia.mobile.deprecation

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.analytics.Analytics
import com.pelmetia.mobile.analytics.events.DeprecationInAppPromptOptionType
import com.pelmetia.mobile.analytics.events.OptionSelectedEvent

class DeprecationDialogFragment : DialogFragment() {

    companion object {
        /**
         * The class's simple name serves as the fragment tag for the duplicate check.
         */
        private val TAG = DeprecationDialogFragment::class.java.simpleName

        @JvmStatic
        fun show(activity: Activity) {
            val fragmentActivity = activity as? FragmentActivity ?: return
            if (fragmentActivity.supportFragmentManager.findFragmentByTag(TAG) == null) {
                showDialog(activity)
            }
        }

        private fun showDialog(activity: Activity) {
            (activity as? FragmentActivity)?.run {
                DeprecationDialogFragment().apply {
                    // The back key and touches outside the dialog cannot dismiss it, so the user
                    // has to pick one of the three buttons.
                    isCancelable = false
                    show(supportFragmentManager, TAG)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog.window?.apply {
            // Applies DialogAnimationSlideBottom as the window animation; the dialog exists here
            // because onCreateDialog has already run.
            attributes.windowAnimations = R.style.DialogAnimationSlideBottom
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws a NullPointerException if the fragment has no activity at this point.
        val context: Context = activity!!
        return AlertDialog.Builder(context).run {
            setTitle(R.string.deprecation_dialog_title)
            setMessage(R.string.deprecation_dialog_message)
            // AlertDialog dismisses itself after positive and negative clicks, so only the neutral
            // handler calls dismiss explicitly.
            setPositiveButton(R.string.deprecation_dialog_button_install_now) { _, _ -> openInstallPage() }
            setNegativeButton(R.string.deprecation_dialog_button_learn_more) { _, _ -> openLearnMorePage() }
            setNeutralButton(R.string.deprecation_dialog_button_later) { di, _ ->
                trackOption(DeprecationInAppPromptOptionType.LATER)
                di.dismiss()
            }
            create()
        }
    }

    private fun openInstallPage() {
        trackOption(DeprecationInAppPromptOptionType.INSTALL_NOW)
        activity?.run {
            // Tries the store app's market: URI first; if no activity handles it,
            // ActivityNotFoundException switches to the store's web page in a new task.
            try {
                startActivity(
                        Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.example.mail")))
            } catch (e: ActivityNotFoundException) {
                startActivity(
                        Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.mail"))
                                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }
    }

    private fun openLearnMorePage() {
        trackOption(DeprecationInAppPromptOptionType.LEARN_MORE)
        // activity?.run skips the launch when the fragment is no longer attached.
        activity?.run {
            startActivity(
                    Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://support.example/hc/en-us/articles/360034227273"))
                            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }

    private fun trackOption(type: DeprecationInAppPromptOptionType) {
        Analytics.getInstance().track(OptionSelectedEvent(type))
    }
}
