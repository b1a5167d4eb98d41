/*
 * Drives the cookie poll by hand and checks what each change to the site's cookies leads to:
 * identifying and storing the user, the full-screen push prompt, the click prompts and their
 * counters, the start prompts, and the open and close events.
 */
package com.solmera.levelup

import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager

import com.solmera.levelup.presentation.view.MainActivity

import io.customer.sdk.CustomerIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The site's cookies, the identity and the notification prompts. Cookies are
 * set as the site sets them; fragment.getCurrentLink() is one tick of the cookie poll.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTest() {

    /**
     * This is the page the activity opens, so cookies set for it are the page's cookies.
     */
    private val site = "https://levelup.example/"

    private fun setCookies(vararg cookies: String) = cookies.forEach { CookieManager.getInstance().setCookie(site, it) }

    private fun message(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun newUserInTheCookiesIsIdentifiedPromptedOnceAndStored() {
        val fragment = fragmentOf(start(site))!!
        // The counters start nonzero so that their reset to 0 for a new user can be seen.
        preferences.setEntriesCount(5)
        preferences.setShowedNotification(2)

        setCookies("userDetails=${userDetails("7")}", "lang=en")
        fragment.getCurrentLink()
        assertEquals(message(R.string.prompt_push), promptShown())
        // The identified id is the user id behind a fixed prefix.
        assertEquals("levelupcasino:7", CustomerIO.instance().identifiedId)
        assertEquals("7", preferences.getID())
        assertEquals("user7@example.com", preferences.getEmail())
        assertEquals(0, preferences.getEntriesCount())
        assertEquals(0, preferences.getShowedNotificationCounter())

        // The same user again gives no prompt and leaves entries at 3; an undecryptable
        // userDetails keeps the stored id.
        preferences.setEntriesCount(3)
        fragment.getCurrentLink()
        setCookies("userDetails=not-a-cipher")
        fragment.getCurrentLink()
        assertNull(promptShown(500))
        assertEquals(3, preferences.getEntriesCount())
        assertEquals("7", preferences.getID())

        setCookies("userDetails=${userDetails("8")}")
        fragment.getCurrentLink()
        // A different user is identified anew, but the full-screen prompt is not shown again.
        assertTrue(runUntil { CustomerIO.instance().identifiedId == "levelupcasino:8" })
        assertNull(promptShown(500))
    }

    @Test
    fun clickCookiesShowTheirPromptsAfterTheFirstOnesButNotInGames() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)
        shadowOf(notifications as NotificationManager).setNotificationsEnabled(false)
        preferences.setEntriesCount(2)
        val activity = start(site)
        val fragment = fragmentOf(activity)!!
        val webView = webViewOf(activity)!!

        setCookies("nativeClick=1", "notificationCenter=1", "promoPage=1")
        // The first tick only records the three click values, so nothing is prompted; a changed
        // nativeClick on the next tick brings its prompt.
        fragment.getCurrentLink()
        assertNull(promptShown(500))
        setCookies("nativeClick=2")
        fragment.getCurrentLink()
        assertEquals(message(R.string.prompt_native), promptShown())

        // Entries are set again after the prompt zeroed them; on a game page a changed promoPage
        // prompts nothing.
        preferences.setEntriesCount(3)
        webView.loadUrl("${site}game/7")
        setCookies("promoPage=2")
        fragment.getCurrentLink()
        assertNull(promptShown(500))
        webView.loadUrl(site)
        // Back off the game page, a changed notificationCenter brings its prompt.
        setCookies("notificationCenter=2")
        fragment.getCurrentLink()
        assertEquals(message(R.string.prompt_notification), promptShown())

        preferences.setEntriesCount(3)
        // A withdrawal transaction page prompts by its URL alone, with no cookie changed.
        webView.loadUrl("${site}profile/wallet/transaction/5")
        fragment.getCurrentLink()
        assertEquals(message(R.string.prompt_withdraw), promptShown())
    }

    @Test
    fun everyThirdStartPromptsPromoThenNative() {
        // promptShown closes each popup, so every start is judged by itself. The prompts fall on
        // the second and fifth starts, promo then native, the order RulesTest checks.
        val prompts = (1..5).map { start(site); promptShown(500) }

        assertEquals(listOf(null, message(R.string.prompt_promo), null, null, message(R.string.prompt_native)), prompts)
    }

    @Test
    fun startAndDestroyAreTracked() {
        // trackedEvents is the live list, so last() sees the events added since it was read.
        val events = CustomerIO.instance().trackedEvents
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals("app_opened", events.last())
        activity.pause().stop().destroy()
        assertEquals("app_closed", events.last())
    }
}
