/*
 * Copies the user record and the three click values between CookiesData or UserDetailsData and
 * PreferencesManager. The class keeps no state of its own, so every getter reads preferences
 * afresh and every setter writes straight through.
 */
package com.solmera.levelup.data

import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.CookiesData
import com.solmera.levelup.entity.UserDetailsData

/**
 * The stored user and the click values last read from the site's cookies.
 */
class CookiesRepository(private val preferencesManager: PreferencesManager) {

    fun getUserData(): UserDetailsData = UserDetailsData(
        preferencesManager.getID(),
        preferencesManager.getEmail(),
        preferencesManager.getStatuses()
    )

    fun setUserData(userDetailsData: UserDetailsData) {
        preferencesManager.setID(userDetailsData.id)
        preferencesManager.setEmail(userDetailsData.email)
        preferencesManager.setStatuses(userDetailsData.statuses)
    }

    /**
     * Built from stored values only, so it gives the clicks last saved, not the page's current
     * cookies.
     */
    fun getData(): CookiesData = CookiesData(
        getUserData(),
        notificationClick = preferencesManager.getNotificationActionTime(),
        promoClick = preferencesManager.getPromoActionTime(),
        nativeClick = preferencesManager.getNativeActionTime()
    )

    /**
     * Overwrites the three click values and leaves the stored user as it was.
     */
    fun saveStartNotificationsValues(cookiesData: CookiesData) {
        setNativeClick(cookiesData.nativeClick)
        setNotificationClick(cookiesData.notificationClick)
        setPromoClick(cookiesData.promoClick)
    }

    fun setNativeClick(value: String) = preferencesManager.setNativeActionTime(value)

    fun setNotificationClick(value: String) = preferencesManager.setNotificationActionTime(value)

    fun setPromoClick(value: String) = preferencesManager.setPromoActionTime(value)

    /**
     * Saves the clicks of a default CookiesData through the same three setters.
     */
    fun clearNotificationActions() = saveStartNotificationsValues(CookiesData())
}
