/*
 * Returns the first account of the given type whose name matches exactly, or null when none does.
 */
package com.pelmetia.mobile.common

import android.accounts.AccountManager

fun AccountManager.findAccountByName(type: String, name: String) =
        getAccountsByType(type).find { it.name == name }
