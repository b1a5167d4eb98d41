/*
 * Fetches the mirror data through the repository once the network is up, stores it, and hands a
 * non-empty mirror to the presenter as a WebView state. Control runs loadData, then getData, then
 * repository.loadData(this), which calls back dataLoaded. While offline, the presenter gets
 * Loading and getData calls itself again on the main looper after 5000 ms.
 */
package com.solmera.levelup.model

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.data.Repository
import com.solmera.levelup.entity.MirrorData
import com.solmera.levelup.entity.State
import com.solmera.levelup.presentation.presenter.DataPresenter
import com.solmera.levelup.utils.DEBUG_TAG
import com.solmera.levelup.utils.NetworkChecker

class Interact(
    private val repository: Repository,
    private val mainPresenter: DataPresenter,
    private val contextManager: ContextManager
) {
    val mainHandler = Handler(Looper.getMainLooper())

    fun loadData() {
        getData()
    }

    private fun checkData(mirrorData: MirrorData) {
        if (mirrorData.mirror == "") getData()
        else {
            mainPresenter.setData(State.WebViewState(mirrorData.mirror))
        }
    }

    private fun getData() {
        if (!NetworkChecker.isNetworkConnected(contextManager.context)) {
            Log.d(DEBUG_TAG, "No internet connection")
            mainPresenter.setData(State.Loading)
            // Retry once the connection may be back
            mainHandler.postDelayed({
                getData()
            }, 5000)
            return
        }
        repository.loadData(this)
    }

    fun dataLoaded(mirrorData: MirrorData) {
        // The result is saved to preferences before it is checked, so an empty mirror is stored
        // too.
        repository.setDataInPref(mirrorData)
        checkData(mirrorData)
    }
}
