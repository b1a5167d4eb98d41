/*
 * Closed set of screen states: loading, or showing a web view URL.
 */
package com.solmera.levelup.entity

sealed class State {

    object Loading : State()

    data class WebViewState(
        val url: String,
    ) : State()

}
