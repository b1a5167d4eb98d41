/*
 * Wraps a Context; WebViewPresenter inflates its popups from it.
 */
package com.solmera.levelup.data

import android.content.Context

class ContextManager(val context: Context)
