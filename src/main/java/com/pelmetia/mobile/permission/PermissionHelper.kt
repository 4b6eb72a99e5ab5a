/*
 * Checks and requests the READ_CONTACTS and GET_ACCOUNTS runtime permissions for the Context it is
 * built with. The two WithRationale methods return false when the permission is already granted.
 * Otherwise they return true after doing one of two things: if Android says a rationale should be
 * shown, they show a confirm dialog that cannot be cancelled; if not, they ask for the permission
 * straight away. The answer to a direct request comes back to the activity under the request codes
 * in the companion object.
 */
package com.pelmetia.mobile.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.common.fragments.ConfirmDialogFragment

class PermissionHelper(private val context: Context) {

    companion object {

        /**
         * Request codes passed to requestPermissions; the activity's onRequestPermissionsResult
         * receives them to tell the contacts and accounts requests apart.
         */
        const val PERMISSIONS_REQ_READ_CONTACTS = 100

        const val  PERMISSIONS_REQ_GET_ACCOUNTS = 101
    }

    fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    fun requestContactsPermissionWithRationale(activity: Activity, rationaleMessage: String): Boolean {
        if(!hasContactsPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                val title = context.getString(R.string.contacts_permission_rationale_title)
                // The dialog is keyed by an id resource rather than PERMISSIONS_REQ_READ_CONTACTS,
                // and showing it does not request the permission itself.
                showRationaleDialog(title, rationaleMessage, activity, R.id.dialog_permission_read_contacts)
            } else {
                requestContactsPermission(activity)
            }
            // True means a dialog or system request was started, not that the permission was
            // granted.
            return true
        }
        return false
    }

    fun requestContactsPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQ_READ_CONTACTS)
    }

    fun requestAccountsPermissionWithRationale(activity: AppCompatActivity): Boolean {
        if (!hasAccountsPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                val title = context.getString(R.string.contacts_permission_rationale_title)
                val message = context.getString(R.string.contacts_permission_rationale_message_device_accounts)
                showRationaleDialog(title, message, activity, R.id.dialog_permission_get_accounts)
            } else {
                requestAccountsPermission(activity)
            }
            return true
        }
        return false
    }

    fun requestAccountsPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                PERMISSIONS_REQ_GET_ACCOUNTS)
    }

    private fun showRationaleDialog(title: String, message: String, activity: Activity, requestCode: Int) {
        (activity as? AppCompatActivity)?.run {
            with(ConfirmDialogFragment.newInstance(requestCode,
                    title,
                    message,
                    context.getString(R.string.ok),
                    context.getString(R.string.cancel_action))) {
                setCancelable(false)
                show(supportFragmentManager, ConfirmDialogFragment.TAG)
            }
        }
    }

    private fun hasAccountsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
    }
}
