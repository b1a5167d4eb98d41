package com.solmera.levelup.presentation.presenter

import com.solmera.levelup.entity.State

internal interface DataPresenter {
    fun  setData(state: State)
}
