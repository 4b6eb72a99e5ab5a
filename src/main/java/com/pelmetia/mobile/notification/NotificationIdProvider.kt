/*
 * Derives fixed notification ids for each account by subtracting its account number from a base
 * per notification kind.
 */
package com.pelmetia.mobile.notification

import com.melletix.k9.Account

class NotificationIdProvider {

    // Per-account ids, offset into negative ranges
    fun getWipeNotificationId(account: Account): Int {
        // For account number 3 the ids are -103 here, -203 for alerts and -303 for new mail.
        return -100 - account.accountNumber
    }

    fun getAlertNotificationId(account: Account): Int {
        return -200 - account.accountNumber
    }

    fun getNewMailNotificationId(account: Account): Int {
        return -300 - account.accountNumber
    }

    companion object
}
