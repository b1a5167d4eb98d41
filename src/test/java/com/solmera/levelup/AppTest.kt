package com.solmera.levelup

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.widget.TextView

import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.presentation.view.MainActivity
import com.solmera.levelup.presentation.view.WebViewFragment
import com.solmera.levelup.utils.LINK_TO_LOAD

import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Starts MainActivity as Android does, with the mirror service answered on 127.0.0.1, and destroys
 * it after each test so that its cookie poll stops reaching the screen.
 */
abstract class AppTest {

    protected val mirrorService = MockWebServer()
    protected val preferences = PreferencesManager(RuntimeEnvironment.getApplication())
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startMirrorService() {
        mirrorService.start()
        System.setProperty("mirrorService", mirrorService.url("/").toString())
    }

    @After
    fun stop() {
        started.forEach { it.pause().stop().destroy() }
        mirrorService.shutdown()
    }

    internal fun start(link: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        link?.let { intent.putExtra(LINK_TO_LOAD, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { started.add(it) }.setup().get()
    }
}

/**
 * Runs the main looper, as Android would between frames, until the condition holds or the time
 * passes.
 */
fun runUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * The web screen once MainActivity shows it, or null.
 */
internal fun fragmentOf(activity: MainActivity): WebViewFragment? {
    val fragment = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? WebViewFragment }
    runUntil { fragment()?.view != null }
    return fragment()
}

internal fun webViewOf(activity: MainActivity): WebView? = fragmentOf(activity)?.webView

/**
 * The message of the popup that shows within the time, closed then as the user would; or null.
 */
fun promptShown(millis: Long = 10_000): String? {
    val popup = { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing } }
    if (!runUntil(millis) { popup() != null }) return null
    return popup()!!.run { dismiss(); contentView.findViewById<TextView>(R.id.message).text.toString() }
}

internal fun loadedUrl(activity: MainActivity): String? = webViewOf(activity)?.let { shadowOf(it).lastLoadedUrl }

/**
 * A userDetails cookie value as the site makes it: Base64 of the IV and the AES/CBC ciphertext.
 */
fun userDetails(id: String): String {
    val iv = ByteArray(16) { it.toByte() }
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("levelup-user-details-aes256-key!".toByteArray(), "AES"), IvParameterSpec(iv))
    val json = """{"id": "$id", "email": "user$id@example.com", "statuses": "vip"}"""
    return Base64.encodeToString(iv + cipher.doFinal(json.toByteArray()), Base64.NO_WRAP)
}
