/*
 * Resumes a waiting coroutine continuation with the Uri returned by a file-picker activity, or
 * fails it with FilePickerCanceled. attachFragment must be called first: it supplies the fragment
 * that starts the picker intent and registers this object as an observer of that fragment's
 * lifecycle. The lifecycle callbacks record whether the fragment is resumed, launch a deferred
 * intent on resume, and drop the fragment reference on destroy.
 */
package com.pelmetia.mobile.messages.messagedetail.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import kotlin.coroutines.experimental.Continuation
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI

class FilePicker : LifecycleObserver {

    companion object {
        /**
         * Request code that handleActivityResult matches to recognise results that belong to this
         * picker.
         */
        private const val PICK_FILE_REQUEST = 100
    }

    @SuppressLint("StaticFieldLeak")
    private var fragment: Fragment? = null

    private var resumed = false
    private var pendingIntent: Intent? = null
    private var pickerContinuation: Continuation<Uri>? = null

    private val job: Job = Job()
    private val coroutineContext = UI + job

    fun attachFragment(fragment: Fragment) {
        this.fragment = fragment
        fragment.lifecycle.addObserver(this)
    }
    
    fun cancel() {
        job.cancel()
    }

    /**
     * Returns true only when the request code matches and a continuation is waiting, so the host
     * can pass other results on. A result other than RESULT_OK, or one with no data Uri, fails the
     * continuation with FilePickerCanceled.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode == PICK_FILE_REQUEST) {
            pickerContinuation?.let {
                val uri = intent?.data

                if (resultCode == Activity.RESULT_OK && uri != null) {
                    it.resume(uri)
                } else {
                    it.resumeWithException(FilePickerCanceled())
                }
                return true
            }
        }
        return false
    }

    private fun launchIntent(intent: Intent) {
        // Needs an attached fragment: calling this before attachFragment or after onDestroy throws
        // on the null reference.
        fragment!!.startActivityForResult(intent, PICK_FILE_REQUEST)
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(source: LifecycleOwner) {
        resumed = true

        // Launch an intent that was deferred while the fragment was not resumed
        pendingIntent?.let {
            launchIntent(it)
            pendingIntent = null
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(source: LifecycleOwner) {
        resumed = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(source: LifecycleOwner) {
        fragment = null
    }

}
