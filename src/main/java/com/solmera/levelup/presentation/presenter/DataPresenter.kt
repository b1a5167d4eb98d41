/*
 * Contract through which a State result is handed to a presenter.
 */
package com.solmera.levelup.presentation.presenter

import com.solmera.levelup.entity.State

interface DataPresenter {
    fun  setData(state: State)
}
