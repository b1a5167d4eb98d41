package com.solmera.levelup

import android.widget.TextView

import com.solmera.levelup.presentation.view.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start from the command line (see README), not a test: MainActivity under Robolectric,
 * as Android starts it, asking the mirror service that -DmirrorService names; then it prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView loaded: ${loadedUrl(activity)}")
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView
        println("Popup: ${popup?.findViewById<TextView>(R.id.message)?.text}")
    }
}
