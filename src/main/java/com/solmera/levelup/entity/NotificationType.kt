/*
 * Lists the notification kinds; PreferencesManager's rotation returns PROMO, NATIVE or WITHDRAW.
 */
package com.solmera.levelup.entity

enum class NotificationType {
    NATIVE, PROMO, NOTIFICATION, WITHDRAW,
}
