/*
 * Treats an account as EAS when its storeUri starts with "eas".
 */
package com.pelmetia.mobile.account

import com.melletix.k9.Account

fun Account.isEasAccount(): Boolean {
    return this.storeUri.startsWith("eas")
}
