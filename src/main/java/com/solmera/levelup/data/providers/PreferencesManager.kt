/*
 * Stores user details, a link, action times and counters in the private SharedPreferences file
 * "data", one key per value. Every setter commits synchronously, so a later getter sees the new
 * value. String getters return "" for an unset key, and int getters return 0. Two methods carry
 * rotating state across calls: getNextStartNotificationType advances a stored index, and
 * isPropositionTime advances a stored counter, each by reading and then writing the same key.
 */
package com.solmera.levelup.data.providers

import android.content.Context
import android.content.SharedPreferences
import com.solmera.levelup.entity.NotificationType

class PreferencesManager(context: Context) {

    private val SAVED_DATA = "data"
    private val LINK = "home_path"
    private val IP_USER = "ip"
    private val COUNTRY_USER = "country"
    private val USER_ID = "user_id"
    private val USER_EMAIL = "user_email"
    private val STATUSES = "statuses"
    private val NATIVE_ACTION = "native"
    private val PROMO_ACTION = "promo"
    private val NOTIFICATION_ACTION = "notification"

    private val preferences =
        context.getSharedPreferences(SAVED_DATA, Context.MODE_PRIVATE)

    /**
     * Each access calls edit() and returns a new Editor, so a put and its commit must be chained
     * in one expression, as every setter here does. commit() blocks until the write is done, and
     * its Boolean result is dropped.
     */
    private val editor: SharedPreferences.Editor
        get() = preferences.edit()

    fun getLink(): String {
        // To Kotlin, getString returns a nullable value, so the elvis keeps the non-null return
        // even if a null was stored.
        return preferences.getString(LINK, "") ?: ""
    }

    fun setLink(link: String) {
        editor.putString(LINK, link).commit()
    }

    fun setIp(ip: String) {
        editor.putString(IP_USER, ip).commit()
    }

    fun setCountry(countryCode: String) {
        editor.putString(COUNTRY_USER, countryCode).commit()
    }

    fun getIp(): String {
        return preferences.getString(IP_USER, "") ?: ""
    }

    fun getCountryCode(): String {
        return preferences.getString(COUNTRY_USER, "") ?: ""
    }

    fun getID(): String {
        return preferences.getString(USER_ID, "") ?: ""
    }

    fun setID(id: String) {
        editor.putString(USER_ID, id).commit()
    }

    fun getEmail(): String {
        return preferences.getString(USER_EMAIL, "") ?: ""
    }

    fun setEmail(email: String) {
        editor.putString(USER_EMAIL, email).commit()
    }

    fun getStatuses(): String {
        return preferences.getString(STATUSES, "") ?: ""
    }

    fun setStatuses(statuses: String) {
        editor.putString(STATUSES, statuses).commit()
    }

    fun setNativeActionTime(time: String) {
        editor.putString(NATIVE_ACTION, time).commit()
    }

    fun getNativeActionTime(): String {
        return preferences.getString(NATIVE_ACTION, "") ?: ""
    }

    fun setPromoActionTime(time: String) {
        editor.putString(PROMO_ACTION, time).commit()
    }

    fun getPromoActionTime(): String {
        return preferences.getString(PROMO_ACTION, "") ?: ""
    }

    fun setNotificationActionTime(time: String) {
        editor.putString(NOTIFICATION_ACTION, time).commit()
    }

    fun getNotificationActionTime(): String {
        return preferences.getString(NOTIFICATION_ACTION, "") ?: ""
    }

    private val notificationShowCounter = "showed"

    fun setShowedNotification(counter: Int) {
        editor.putInt(notificationShowCounter, counter).commit()
    }

    fun getShowedNotificationCounter(): Int {
        return preferences.getInt(notificationShowCounter, 0)
    }

    private val entriesWithoutNotification = "entriesCount"
    fun setEntriesCount(counter: Int) {
        editor.putInt(entriesWithoutNotification, counter).commit()
    }

    fun getEntriesCount(): Int {
        return preferences.getInt(entriesWithoutNotification, 0)
    }

    private val startNotificationID = "startID"

    // Alternates between PROMO and NATIVE on each call
    fun getNextStartNotificationType(): NotificationType {
        // An unset key reads -1, so the first call yields 0 (PROMO) and the next yields 1
        // (NATIVE). The call after that computes 2, which wraps to 0 (PROMO). WITHDRAW comes back
        // only if the key holds a value outside -1..1.
        val id = preferences.getInt(startNotificationID, -1)
        val next = id + 1
        val nextId = if (next == 2) 0 else next
        editor.putInt(startNotificationID, nextId).commit()
        return when (nextId) {
            0 -> NotificationType.PROMO
            1 -> NotificationType.NATIVE
            else -> NotificationType.WITHDRAW
        }
    }

    // Counts calls in "bootCounter"; returns true and resets it once it has reached 2
    fun isPropositionTime(): Boolean {
        // With the default of 1, the first call stores 2 and returns false, and the second stores
        // 0 and returns true. After that the value runs 0, 1, 2, 0, so true comes on every third
        // call.
        val count = preferences.getInt("bootCounter", 1)
        val next = count + 1
        var ready = false
        val value = if (count < 2) {
            next
        } else {
            ready = true
            0
        }
        editor.putInt("bootCounter", value).commit()
        return ready
    }
}
