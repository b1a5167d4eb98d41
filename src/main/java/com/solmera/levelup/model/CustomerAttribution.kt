/*
 * Forwards user identity and events to the Customer.io SDK singleton. identify tags the id with a
 * fixed prefix and a last-visit time, logEvent adds the current time, OS release and device model,
 * and logout clears the identified profile.
 */
package com.solmera.levelup.model

import android.os.Build
import android.util.Log

import com.solmera.levelup.utils.LOG_TAG

import io.customer.sdk.CustomerIO

import java.sql.Timestamp

object CustomerAttribution {

    fun identify(id: String, lastAppVisit: Timestamp) {
        Log.d(LOG_TAG, "customer identify id:$id, lastAppVisit:$lastAppVisit")
        CustomerIO.instance().identify(
            id = "levelupcasino:$id",
            mapOf("last_app_visit" to lastAppVisit)
        )
    }

    fun logEvent(name: String) {
        CustomerIO.instance().track(
            name = name,
            mapOf(
                "timestamp" to System.currentTimeMillis(),
                "platform" to "Android ${Build.VERSION.RELEASE}",
                "device model" to Build.MODEL
            )
        )
    }

    fun logout() {
        CustomerIO.instance().clearIdentify()
    }
}
