/*
 * Watches the cookies of pages in the WebView and turns their changes into notification prompts
 * and Customer.io identity updates. onStartPageLoading identifies the known user and starts a
 * Timer that asks the presenter for cookies every 500 ms. currentLink takes a page URL, reads its
 * cookies from CookieManager and analyses them in a coroutine under a mutex. Parsed cookies are
 * compared with those saved in CookiesRepository. Changed click values can trigger a prompt
 * through MyNotificationManager, and a new user id resets the counters, re-identifies the user and
 * may ask for notification permission.
 */
package com.solmera.levelup.model

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.CookieManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.data.CookiesRepository
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.CookiesData
import com.solmera.levelup.entity.NotificationType
import com.solmera.levelup.entity.UserDetailsData
import com.solmera.levelup.presentation.presenter.WebViewPresenter
import com.solmera.levelup.utils.AESDecrypt
import com.solmera.levelup.utils.DEBUG_TAG
import com.solmera.levelup.utils.LOG_TAG

import java.sql.Timestamp
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject
import org.json.JSONTokener

class WebViewInteract(
    val preferencesManager: PreferencesManager,
    val webViewPresenter: WebViewPresenter,
    val contextManager: ContextManager
) {

    private var isPushPromptShown = false
    private val cookiesRepository: CookiesRepository = CookiesRepository(preferencesManager)
    private val timer = Timer()
    private val notificationManager =
        MyNotificationManager(
            webViewPresenter,
            preferencesManager,
            NotificationManagerCompat.from(contextManager.context)
        )
    /**
     * The first analysed cookie set only records baseline click values, so values already present
     * at startup never trigger a prompt.
     */
    private var isFirstCookiesInSession = true
    private var isPolling = false
    private val cookiesMutex = Mutex()

    fun onStartPageLoading() {
        updateLoginTime()
        startTimer()
    }

    private fun updateLoginTime() {
        // Re-identifies an already known user on each page load, using the id stored by
        // setUserData. An empty id means no user has been stored yet.
        val currentCookiesData = cookiesRepository.getUserData()
        if (currentCookiesData.id == "") return
        CustomerAttribution.identify(
            id = currentCookiesData.id,
            lastAppVisit = Timestamp(System.currentTimeMillis())
        )
    }

    // Polls the page cookies every 500 ms
    private fun startTimer() {
        // The first call schedules the one repeating task, and run() executes on the Timer's own
        // thread; later page loads leave it running.
        if (isPolling) return
        isPolling = true
        timer.schedule(object : TimerTask() {
            override fun run() {
                webViewPresenter.getCookies()
            }
        }, 0, 500)
    }

    fun currentLink(url: String?) {
        if (url == "" || url == null) return

        var cookies = ""
        // getCookie can return null for a URL without cookies. Assigning that to the String throws
        // NullPointerException, which is caught, so cookies stays empty and no coroutine starts.
        try {
            cookies = CookieManager.getInstance().getCookie(url)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        if (cookies != "") {
            GlobalScope.launch {
                // analyzeUrl runs first inside the coroutine and may show the withdraw prompt on
                // transaction pages; one poll is analysed at a time.
                cookiesMutex.withLock { currentCookies(cookies, analyzeUrl(url)) }
            }
        }
    }

    /**
     * Returns false for any URL containing /game, so clicks seen in a game are saved but do not
     * prompt. For example, .../game/123 gives false and .../profile gives true.
     */
    private suspend fun analyzeUrl(url: String): Boolean {
        if (url.contains("/profile/wallet/transaction")) {
            notificationManager.notificate(NotificationType.WITHDRAW)
        }
        return !url.contains("/game")
    }

    suspend fun currentCookies(cookies: String, startNotification: Boolean) {
        if (cookies == "") return
        val currentCookiesData = cookies.toCookiesData()
        analyseCookies(currentCookiesData, startNotification)
    }

    private suspend fun analyseCookies(
        currentCookiesData: CookiesData,
        startNotification: Boolean
    ) {
        val savedCookiesData = cookiesRepository.getData()
        checkForNotifications(savedCookiesData, currentCookiesData, startNotification)
        if (currentCookiesData.userDetailsData == null) return

        // A differing id, including the first user when nothing is saved yet, counts as a user
        // switch. The counters are reset, the SDK profile is cleared and replaced, and the new
        // user and cleared click actions are stored.
        if (savedCookiesData.userDetailsData?.id != currentCookiesData.userDetailsData?.id) {
            notificationManager.reset()
            CustomerAttribution.logout()

            if (currentCookiesData.userDetailsData != null) {
                CustomerAttribution.identify(
                    id = currentCookiesData.userDetailsData!!.id,
                    Timestamp(System.currentTimeMillis())
                )
                // The permission prompt appears at most once per instance and only on API 33+ when
                // POST_NOTIFICATIONS is not granted.
                showPushPrompt()
            }
            cookiesRepository.setUserData(currentCookiesData.userDetailsData!!)
            cookiesRepository.clearNotificationActions()
        }
    }

    private fun showPushPrompt() {
        Log.d(LOG_TAG, "showPushPrompt")
        if (isPushPromptShown) return
        Log.d(LOG_TAG, "first time push")
        isPushPromptShown = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                contextManager.context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        Log.d(LOG_TAG, "no push permissions")
        webViewPresenter.activatePromptFragment()
    }

    /**
     * Checks the three click values in the order native, notification, promo, saving each changed
     * value. A shown native or notification prompt returns early, so at most one prompt appears
     * per call and later changes are saved on the next poll.
     */
    private suspend fun checkForNotifications(
        savedCookiesData: CookiesData,
        currentCookiesData: CookiesData,
        startNotification: Boolean
    ) {

        if (isFirstCookiesInSession) {
            isFirstCookiesInSession = false
            cookiesRepository.saveStartNotificationsValues(currentCookiesData)
            return
        }

        // When startNotification is false, the change is only saved and checking continues with
        // the next value.
        if (savedCookiesData.nativeClick != currentCookiesData.nativeClick) {
            cookiesRepository.setNativeClick(currentCookiesData.nativeClick)
            if (startNotification) {
                notificationManager.notificate(NotificationType.NATIVE)
                return
            }
        }
        if (savedCookiesData.notificationClick != currentCookiesData.notificationClick) {
            cookiesRepository.setNotificationClick(currentCookiesData.notificationClick)
            if (startNotification) {
                notificationManager.notificate(NotificationType.NOTIFICATION)
                return
            }
        }

        if (savedCookiesData.promoClick != currentCookiesData.promoClick) {
            cookiesRepository.setPromoClick(currentCookiesData.promoClick)
            if (startNotification) {
                notificationManager.notificate(NotificationType.PROMO)
            }
        }
    }

    /**
     * Only on API 33+ without POST_NOTIFICATIONS granted, and only when preferences report it is
     * proposition time, does this show the next start notification type. On older APIs, or with
     * the permission granted, it returns at once.
     */
    fun viewReady() {
        Log.d(LOG_TAG, "view ready")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(LOG_TAG, "view ready 1")
            if (ContextCompat.checkSelfPermission(
                    contextManager.context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) return
        } else return
        Log.d(LOG_TAG, "view ready 2")
        if (!preferencesManager.isPropositionTime()) return
        Log.d(LOG_TAG, "view ready 3")
        GlobalScope.launch {
            webViewPresenter.showNotification(preferencesManager.getNextStartNotificationType())
        }
    }
}

/**
 * Parses a cookie string such as "nativeClick=1; promoPage=2" into CookiesData, giving nativeClick
 * "1" and promoPage "2" and ignoring unknown names. userDetails is decrypted and parsed as JSON,
 * and it stays null when decrypt returns null.
 */
fun String.toCookiesData(): CookiesData {
    val cookiesArray = split(";")
    val data = CookiesData()
    cookiesArray.forEach {
        val cookie = it.split("=")
        // Names after the first keep the space of the "; " separator, so they are matched trimmed
        when (cookie[0].trim()) {
            "nativeClick" -> {
                data.nativeClick = cookie[1]
            }
            "userDetails" -> {
                AESDecrypt().decrypt(cookie[1])?.run {
                    Log.d(DEBUG_TAG, "user data: ${this}")
                    data.userDetailsData = parseUserData(this)
                }
            }
            "notificationCenter" -> {
                data.notificationClick = cookie[1]
            }
            "promoPage" -> {
                data.promoClick = cookie[1]
            }
        }
    }
    return data
}

/**
 * Expects a JSON object with string fields id, email and statuses. getString throws JSONException
 * if any field is absent, and the cast fails if the text is not an object.
 */
fun parseUserData(data: String): UserDetailsData {
    val json = JSONTokener(data).nextValue() as JSONObject
    val id = json.getString("id")
    val email = json.getString("email")
    val status = json.getString("statuses")
    return UserDetailsData(id, email, status)
}
