/*
 * Checks three rules on their own: the order of start prompt types, the conditions
 * MyNotificationManager needs before it prompts, and that cookie parsing ignores cookie order and
 * survives a bad userDetails.
 */
package com.solmera.levelup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.entity.NotificationType
import com.solmera.levelup.model.MyNotificationManager
import com.solmera.levelup.model.toCookiesData
import com.solmera.levelup.presentation.presenter.WebViewPresenter

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules that the start prompt, the click prompts and the cookie reading rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test
    fun startPromptTypesAlternateFromPromo() {
        // Each call advances the stored type, so three calls from fresh preferences alternate,
        // starting with promo.
        val types = (1..3).map { preferences.getNextStartNotificationType() }

        assertEquals(listOf(NotificationType.PROMO, NotificationType.NATIVE, NotificationType.PROMO), types)
    }

    @Test
    fun promptNeedsNotificationsOffMoreThanTwoEntriesAndFewerThanThreeAttempts() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val activity = start("https://levelup.example/")
        val presenter = WebViewPresenter(preferences, fragmentOf(activity)!!, ContextManager(activity))
        // A fresh MyNotificationManager is made for each call, so only preferences carry state
        // between prompts.
        val manager = { MyNotificationManager(presenter, preferences, NotificationManagerCompat.from(app)) }
        // notificate runs to completion before promptShown waits half a second and closes any
        // popup.
        fun prompt(manager: MyNotificationManager) = runBlocking { manager.notificate(NotificationType.PROMO) }.let { promptShown(500) }

        preferences.setEntriesCount(5)
        // With no blocked channel nothing shows, yet entries still go back to 0.
        assertNull(prompt(manager()))
        assertEquals(0, preferences.getEntriesCount())

        // This test relies on a channel at IMPORTANCE_NONE to turn notifications off.
        notifications.createNotificationChannel(NotificationChannel("news", "News", NotificationManager.IMPORTANCE_NONE))
        preferences.setEntriesCount(1)
        // From one entry, the first call shows nothing and the second prompts; that prompt then
        // resets entries and counts one attempt.
        assertNull(prompt(manager()))
        assertNotNull(prompt(manager()))
        assertEquals(0, preferences.getEntriesCount())
        assertEquals(1, preferences.getShowedNotificationCounter())

        preferences.setShowedNotification(3)
        preferences.setEntriesCount(5)
        // Three attempts block the prompt even with five entries.
        assertNull(prompt(manager()))
    }

    @Test
    fun cookiesAreReadWhateverTheirPosition() {
        val first = "nativeClick=1; promoPage=2; notificationCenter=3; userDetails=${userDetails("9")}".toCookiesData()
        val last = "userDetails=${userDetails("9")}; notificationCenter=3; promoPage=2; nativeClick=1".toCookiesData()

        for (data in listOf(first, last)) {
            // Both orders give the same three clicks and the same decrypted email.
            assertEquals(listOf("1", "2", "3"), listOf(data.nativeClick, data.promoClick, data.notificationClick))
            assertEquals("user9@example.com", data.userDetailsData?.email)
        }
        // A userDetails that doesn't decrypt leaves the user null, and the call doesn't throw.
        assertNull("userDetails=AAAA; nativeClick=1".toCookiesData().userDetailsData)
    }
}
