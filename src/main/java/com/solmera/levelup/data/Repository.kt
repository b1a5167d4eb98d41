/*
 * Asks the mirror service for the site's link, IP and country, and stores such a reply when asked
 * to. loadData itself writes nothing; setDataInPref is the separate store step.
 */
package com.solmera.levelup.data

import android.util.Log

import com.solmera.levelup.data.providers.HttpClient
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.MirrorData
import com.solmera.levelup.model.Interact
import com.solmera.levelup.utils.DEBUG_TAG

import io.reactivex.schedulers.Schedulers

class Repository(private val preferencesManager: PreferencesManager) {

    private val apiService = HttpClient().apiService

    /**
     * Asks the mirror service off the main thread. The reply, or the mirror stored last when the
     * request fails, reaches interact.dataLoaded on the main thread.
     */
    fun loadData(interact: Interact) {
        // subscribeOn puts the request on the IO pool and no observeOn follows, so both callbacks
        // run there; that is why each one posts to mainHandler.
        apiService.getLinks()
            .subscribeOn(Schedulers.io())
            .subscribe({ mirrorData ->
                interact.mainHandler.post { interact.dataLoaded(mirrorData) }
            }, { error ->
                Log.d(DEBUG_TAG, "mirror request failed: $error")
                // The fallback reads the same three keys that setDataInPref writes.
                val storedData = MirrorData(
                    preferencesManager.getLink(),
                    preferencesManager.getIp(),
                    preferencesManager.getCountryCode()
                )
                interact.mainHandler.post { interact.dataLoaded(storedData) }
            })
    }

    fun setDataInPref(mirrorData: MirrorData) {
        preferencesManager.setLink(mirrorData.mirror)
        preferencesManager.setIp(mirrorData.ip)
        preferencesManager.setCountry(mirrorData.country)
    }
}
