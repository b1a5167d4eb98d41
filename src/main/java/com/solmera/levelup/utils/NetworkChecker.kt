/*
 * Tells whether the device has a connected network.
 */
package com.solmera.levelup.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
