/*
 * Base activity that reports each lifecycle step to the shared Analytics instance. It also offers
 * subclasses helpers for hiding the keyboard and tracking events.
 */
package com.pelmetia.mobile.common.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.pelmetia.mobile.analytics.Analytics
import com.pelmetia.mobile.analytics.events.AnalyticsEvent

abstract class BaseActivity : AppCompatActivity() {
    private val analytics = Analytics.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics.onActivityCreated(this)
    }

    override fun onStart() {
        super.onStart()
        analytics.onActivityStarted(this)
    }

    override fun onPause() {
        // Pause is reported before super.onPause(), while the other callbacks report after their
        // super call.
        analytics.onActivityPaused(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.onActivityResumed(this)
    }

    override fun onStop() {
        super.onStop()
        analytics.onActivityStopped(this)
    }

    protected fun hideKeyboard(editText: EditText) {
        // Focus is cleared first, then the keyboard tied to this field's window is hidden; flag 0
        // requests no special hide behaviour.
        editText.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
    }

    protected fun trackEvent(event: AnalyticsEvent) {
        analytics.track(event)
    }
}
