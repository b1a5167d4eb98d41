/*
 * Routes link taps from a WebView. Links whose host contains "levelup", or every link when
 * isChromeEnabled is false, stay in the WebView with source=app_webview added to the query, while
 * other links open in a Custom Tab. Each finished page is reported to the presenter three seconds
 * later.
 */
package com.solmera.levelup.presentation

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.solmera.levelup.presentation.presenter.WebViewPresenter
import com.solmera.levelup.utils.LOG_TAG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyWebViewClient(
    val webViewPresenter: WebViewPresenter,
    val isChromeEnabled: Boolean,
    val context : Context,
    val host : String
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d(LOG_TAG, "link to load : ${request.url}")
        val uri = request.url
        // Links without a host (tel:, mailto:) have an empty domain
        val domain = uri.host ?: ""
        if(domain.lowercase().contains("levelup") || !isChromeEnabled) {
            // Any "source" in the URL, even in the path, loads it unchanged.
            if (request.url.toString().contains("source")) {
                view.loadUrl(request.url.toString())
            } else if (request.url.toString().contains("?")) {
                view.loadUrl("${request.url}&source=app_webview")
            } else {
                view.loadUrl("${request.url}?source=app_webview")
            }
        } else {
            val builder = CustomTabsIntent.Builder()
            builder.setShowTitle(true)
            builder.setUrlBarHidingEnabled(true)
            builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
            builder.setInstantAppsEnabled(true)
            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.launchUrl(context, request.url)
        }
        // Both branches return true, so the WebView never loads the original request itself.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Waits three seconds off the main thread, then reports the page as loaded
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                Thread.sleep(3000)
                withContext(Dispatchers.Main) {
                    webViewPresenter.pageLoaded()
                }
            }
        }
    }
}
