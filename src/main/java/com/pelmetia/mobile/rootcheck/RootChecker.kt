/*
 * isRooted looks at the build tags first and probes the six file paths only when test-keys is
 * absent, stopping at the first path that exists. showRootWarning repeats that check on every
 * call, since nothing is cached, and shows its long toast only when the answer is true.
 */
package com.pelmetia.mobile.rootcheck

import android.content.Context
import android.os.Build
import android.widget.Toast
import com.melletix.pelmetia.k9.R
import java.io.File

/**
 * Tells whether the device is rooted: a test-keys build or an `su` binary on one of the usual paths.
 */
class RootChecker(private val context: Context) {

    fun isRooted(): Boolean {
        val tags = Build.TAGS
        return (tags != null && tags.contains("test-keys")) || SU_PATHS.any { File(it).exists() }
    }

    /**
     * At start no screen is up yet, so the warning is a toast.
     */
    fun showRootWarning() {
        if (isRooted()) {
            Toast.makeText(context, R.string.root_warning, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/system/app/Superuser.apk"
        )
    }
}
