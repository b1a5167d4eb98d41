/*
 * Decides when to ask the presenter to show a notification prompt, keeping its counters in a
 * NotificationRepository backed by preferences. At construction it checks whether system
 * notifications are off. If they are, it counts this entry; otherwise it resets the stored
 * counters. notificate shows a prompt only while notifications were off at construction, fewer
 * than three attempts have been made and more than two entries have been counted. Each shown
 * prompt raises the attempt count and clears the entry count.
 */
package com.solmera.levelup.model

import android.app.NotificationManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.solmera.levelup.data.NotificationRepository
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.NotificationType
import com.solmera.levelup.presentation.presenter.WebViewPresenter
import com.solmera.levelup.utils.DEBUG_TAG

class MyNotificationManager(
    private val viewPresenter: WebViewPresenter,
    preferencesManager: PreferencesManager,
    notificationManager: NotificationManagerCompat
) {

    private val notificationRepository: NotificationRepository
    /**
     * Fixed at construction, so a later change to the notification setting is not seen until a new
     * instance is made.
     */
    private var showNotification = false

    init {
        notificationRepository = NotificationRepository(preferencesManager)
        showNotification = !areNotificationsEnabled(notificationManager)
        if (showNotification) {
            notificationRepository.incrementEntersCounter()
        } else reset()
    }

    suspend fun notificate(notificationType: NotificationType) {
        val attempts = notificationRepository.getAttempts()
        val enterNum = notificationRepository.getEnterNum()
        Log.d(
            DEBUG_TAG,
            "${this.javaClass.simpleName} \n notification:  $notificationType," +
                    "\n" +
                    "attempts: $attempts, \n" +
                    "enter times: $enterNum"
        )
        // For example, attempts 2 with enterNum 3 shows a prompt, while attempts 3 or enterNum 2
        // does not.
        if (showNotification && attempts < 3 && enterNum > 2) {
            notificationRepository.incrementAttemptsAndResetEnters()
            viewPresenter.showNotification(notificationType)
        }
    }

    // A blocked channel counts as notifications being disabled
    fun areNotificationsEnabled(notificationManager: NotificationManagerCompat): Boolean {
        if (!notificationManager.areNotificationsEnabled()) {
            return false
        }
        notificationManager.notificationChannels.firstOrNull {
            it.importance == NotificationManager.IMPORTANCE_NONE
        }
            ?.let { return false }
        return true
    }

    fun reset() {
        notificationRepository.reset()
    }

}
