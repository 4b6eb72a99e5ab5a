/*
 * Single-method callback that receives one string result.
 */
package com.pelmetia.mobile.secure

interface ResultCallback {

    fun onResult(result: String)

}
