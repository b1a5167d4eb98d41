package com.solmera.levelup.model

import android.util.Log
import com.solmera.levelup.entity.CookiesData
import com.solmera.levelup.entity.UserDetailsData
import com.solmera.levelup.utils.AESDecrypt
import com.solmera.levelup.utils.DEBUG_TAG
import org.json.JSONObject
import org.json.JSONTokener

fun String.toCookiesData(): CookiesData {
    val cookiesString = this
    val cookiesArray = cookiesString.split(";")
    val data = CookiesData()
    cookiesArray.forEach {
        val cookie = it.split("=")
        // Cookie names after the first one keep the leading space from the "; " separator
        when (cookie[0]) {
            " nativeClick" -> {
                data.nativeClick = cookie[1]
            }
            " userDetails" -> {
                AESDecrypt().decrypt(cookie[1])?.run {
                    Log.d(DEBUG_TAG, "user data: ${this}")
                    data.userDetailsData = parseUserData(this)
                }
            }
            " notificationCenter" -> {
                data.notificationClick = cookie[1]
            }
            " promoPage" -> {
                data.promoClick = cookie[1]
            }
        }
    }
    return data
}

fun parseUserData(data: String): UserDetailsData {
    val json = JSONTokener(data).nextValue() as JSONObject
    val id = json.getString("id")
    val email = json.getString("email")
    val status = json.getString("statuses")
    return UserDetailsData(id, email, status)
}
