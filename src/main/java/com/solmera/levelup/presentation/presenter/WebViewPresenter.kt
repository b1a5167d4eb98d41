package com.solmera.levelup.presentation.presenter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.solmera.levelup.R
import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.NotificationType
import com.solmera.levelup.model.WebViewInteract
import com.solmera.levelup.presentation.view.WebViewFragment

/**
 * Joins the web screen to WebViewInteract, which watches the page's cookies.
 */
class WebViewPresenter internal constructor(
    private val preferencesManager: PreferencesManager,
    private val view: WebViewFragment,
    private val contextManager: ContextManager
) {

    private val webViewInteract = WebViewInteract(preferencesManager, this, contextManager)

    /**
     * The host of the stored mirror link, empty when none is stored.
     */
    val baseHost: String
        get() = Uri.parse(preferencesManager.getLink()).host ?: ""

    fun onViewCreated() {
        webViewInteract.viewReady()
    }

    fun pageLoaded() {
        webViewInteract.onStartPageLoading()
    }

    /**
     * Called by the cookie poll: the fragment reads the WebView's URL on the UI thread and hands
     * it back to currentLink.
     */
    fun getCookies() {
        view.getCurrentLink()
    }

    fun currentLink(url: String) {
        webViewInteract.currentLink(url)
    }

    fun showNotification(notificationType: NotificationType) {
        val message = when (notificationType) {
            NotificationType.NATIVE -> R.string.prompt_native
            NotificationType.PROMO -> R.string.prompt_promo
            NotificationType.NOTIFICATION -> R.string.prompt_notification
            NotificationType.WITHDRAW -> R.string.prompt_withdraw
        }
        view.showPopup(inflatePopup(message))
    }

    fun activatePromptFragment() {
        view.showPopup(inflatePopup(R.string.prompt_push), fullscreen = true)
    }

    private fun inflatePopup(message: Int): View {
        val popup = LayoutInflater.from(contextManager.context).inflate(R.layout.notification_popup, null)
        val messageView: TextView = popup.findViewById(R.id.message)
        messageView.setText(message)
        return popup
    }
}
