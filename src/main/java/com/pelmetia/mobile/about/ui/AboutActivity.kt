/*
 * Shows an about screen built from a bundled Mustache template, filled with a fixed version and
 * localized labels and rendered in a WebView. onCreate renders the template through loadAboutHtml
 * and loads the result with the asset folder as base URL, so relative links point into the assets.
 * ExternalLinkClient keeps links to bundled asset files inside the WebView and hands every other
 * URL to an outside app through a browsable view intent.
 */
package com.pelmetia.mobile.about.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v4.util.ArrayMap
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.melletix.pelmetia.k9.R
import com.samskivert.mustache.Mustache
import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.common.activity.BaseActivity
import java.io.IOException
import java.io.InputStreamReader

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pelmetia_about_webview)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.about_action)

        val webView = findViewById<WebView>(R.id.webView)!!
        val webViewClient = ExternalLinkClient()
        webView.webViewClient = webViewClient
        val aboutHtml = loadAboutHtml()
        // If loadAboutHtml failed it returned an empty string, so the page stays blank instead of
        // the activity crashing.
        webView.loadDataWithBaseURL("file:///android_asset/", aboutHtml, "text/html", "utf-8", null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow in the action bar closes this screen; other items are left to the base
        // class.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Returns the rendered page, or an empty string after logging when the asset cannot be read;
     * only IOException is caught here.
     */
    private fun loadAboutHtml(): String {
        return try {
            val inputStreamReader = InputStreamReader(assets.open("html/about.html"))
            try {
                // The capacity is only an initial hint; the map grows to hold all seven entries.
                val values: MutableMap<String, String> = ArrayMap(1)
                // Only appVersion is a fixed literal; the labels come from string resources, so
                // they follow the device locale.
                values["appVersion"] = "3.0.4"
                values["buildVersionTitle"] = getString(R.string.build_version_title)
                values["howPelmetiaWorks"] = getString(R.string.how_pelmetia_works)
                values["support"] = getString(R.string.support)
                values["termsOfService"] = getString(R.string.terms_of_service)
                values["privacyPolicy"] = getString(R.string.privacy_policy)
                values["openSourceLicences"] = getString(R.string.open_source_licenses)
                val template = Mustache.compiler().compile(inputStreamReader)
                template.execute(values)
            } finally {
                // The reader is closed even if compiling or executing the template throws.
                inputStreamReader.close()
            }
        } catch (e: IOException) {
            CrashReporter.getInstance().logException(e)
            ""
        }
    }

    private class ExternalLinkClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            if (request.url.scheme == FILE_TYPE) {
                val path = request.url.path
                if (path != null && path.contains("/android_asset/")) {
                    return false
                }
            }
            val context = webView.context
            val intent = createBrowseIntent(request.url, context)
            try {
                context.startActivity(intent)
            } catch (ac: ActivityNotFoundException) {
                // No app installed to handle the intent - tell the user.
                Toast.makeText(context, "Couldn't find app to open: ${request.url.toString()}", Toast.LENGTH_LONG).show()
            }
            // True stops the WebView from loading the URL itself, even when no app could open it.
            return true
        }

        private fun createBrowseIntent(uri: Uri, context: Context): Intent {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Tags the intent with this app's package name so a browser can tell which app the
            // link came from.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
            // Disable opening links in same activity
            intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, true)
            // Asks for the target to open as its own document task in the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            return intent
        }

        companion object {
            private val FILE_TYPE = "file"
        }
    }
}
