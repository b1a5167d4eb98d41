/*
 * Connects MainActivity to Interact. viewReady asks the interactor to load data. Interact receives
 * this presenter as its DataPresenter, and setData turns each State it gets into a call on the
 * view.
 */
package com.solmera.levelup.presentation.presenter

import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.data.Repository
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.entity.State
import com.solmera.levelup.model.Interact
import com.solmera.levelup.presentation.view.MainActivity

internal class MainPresenter(private val view:MainActivity, contextManager: ContextManager) : DataPresenter {

    private val preferencesManager = PreferencesManager(view)
    private val interactor:Interact =  Interact(Repository(preferencesManager),this, contextManager)

    fun viewReady() {
        interactor.loadData()
    }

    override fun setData(state: State) {
        // Loading is handled as the no-connection case: it shows the toast and removes the spinner
        // instead of keeping it visible.
        when(state){
            is State.Loading -> {
                view.showInternetNotification()
                view.hideProgressBar()
            }
            is State.WebViewState -> view.startWebViewFragment(state.url)
        }
    }
}
