package com.solmera.levelup

import android.os.Looper
import android.webkit.WebView

import com.solmera.levelup.presentation.view.MainActivity
import com.solmera.levelup.presentation.view.WebViewFragment

import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as Android would between frames, until the condition holds or 10 s pass.
 */
fun runUntil(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * The WebView of the web screen once MainActivity shows it, or null.
 */
internal fun webViewOf(activity: MainActivity): WebView? {
    runUntil { (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? WebViewFragment)?.view != null }
    val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? WebViewFragment
    return fragment?.webView
}

internal fun loadedUrl(activity: MainActivity): String? = webViewOf(activity)?.let { shadowOf(it).lastLoadedUrl }
