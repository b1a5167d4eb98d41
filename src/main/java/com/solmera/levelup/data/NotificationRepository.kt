/*
 * Keeps two counters in preferences, app entries and prompts shown, and reads each one before
 * writing it.
 */
package com.solmera.levelup.data

import com.solmera.levelup.data.providers.PreferencesManager

/**
 * Counts app entries since the last prompt and the prompts shown.
 */
class NotificationRepository(private val preferencesManager: PreferencesManager) {

    fun incrementEntersCounter() {
        preferencesManager.setEntriesCount(getEnterNum() + 1)
    }

    fun getEnterNum(): Int = preferencesManager.getEntriesCount()

    fun getAttempts(): Int = preferencesManager.getShowedNotificationCounter()

    /**
     * Showing a prompt adds an attempt and zeroes entries, so the next prompt must wait for new
     * entries.
     */
    fun incrementAttemptsAndResetEnters() {
        preferencesManager.setShowedNotification(getAttempts() + 1)
        preferencesManager.setEntriesCount(0)
    }

    fun reset() {
        preferencesManager.setShowedNotification(0)
        preferencesManager.setEntriesCount(0)
    }
}
