/*
 * Holds optional user details plus three click values kept as strings.
 */
package com.solmera.levelup.entity

class CookiesData(
    var userDetailsData: UserDetailsData? = null,
    var notificationClick: String = "",
    var promoClick: String = "",
    var nativeClick: String = ""
)
