/*
 * Checks where MainActivity gets its first page: the mirror service's reply, the mirror stored
 * last when the request fails, a second request after an empty mirror, a retry every five seconds
 * while offline, or a link in the intent that skips the service.
 */
package com.solmera.levelup

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar

import okhttp3.mockwebserver.MockResponse

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.time.Duration

/**
 * The start: from the mirror service, offline and with a link.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * Each reply is served once, in queue order, to the next request.
     */
    private fun answer(json: String) = mirrorService.enqueue(MockResponse().setBody(json))

    @Test
    fun startOpensTheMirrorAndStoresWhatTheServiceSaid() {
        answer("""{"mirror": "https://levelup.example/", "ip": "10.1.2.3", "country": "UA"}""")

        assertEquals("https://levelup.example/", loadedUrl(start()))
        // takeRequest gives the first request received, so this checks the path that was asked.
        assertEquals("/app-mirror", mirrorService.takeRequest().path)
        assertEquals("https://levelup.example/", preferences.getLink())
        assertEquals("10.1.2.3", preferences.getIp())
        assertEquals("UA", preferences.getCountryCode())
    }

    @Test
    fun failedRequestOpensTheMirrorStoredLast() {
        preferences.setLink("https://stored.levelup.example/")
        preferences.setCountry("PL")
        // The test expects a 500 to take Repository's error path, so that the stored link opens.
        mirrorService.enqueue(MockResponse().setResponseCode(500))

        assertEquals("https://stored.levelup.example/", loadedUrl(start()))
        // The stored country is unchanged, so the failed request wrote nothing back.
        assertEquals("PL", preferences.getCountryCode())
    }

    @Test
    fun emptyMirrorAsksAgainAndAbsentKeysStoreEmpty() {
        answer("""{"mirror": ""}""")
        answer("""{"mirror": "https://levelup.example/"}""")

        assertEquals("https://levelup.example/", loadedUrl(start()))
        // Exactly two requests: the empty mirror was asked again once, and the second reply's
        // missing ip was stored as empty.
        assertEquals(2, mirrorService.requestCount)
        assertEquals("", preferences.getIp())
    }

    @Test
    fun offlineStartSaysNoServiceAndTriesAgainEveryFiveSeconds() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // With no active network NetworkChecker reports offline; the original is kept so it can be
        // restored below.
        shadowOf(manager).setActiveNetworkInfo(null)
        answer("""{"mirror": "https://levelup.example/", "ip": "", "country": ""}""")

        val activity = start()
        assertEquals("No Service", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        // Five seconds pass offline without a single request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0, mirrorService.requestCount)

        shadowOf(manager).setActiveNetworkInfo(network)
        // Once the network is back, the next retry reaches the service and the page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("https://levelup.example/", loadedUrl(activity))
    }

    @Test
    fun linkInTheIntentOpensAtOnceWithoutAsking() {
        assertEquals("https://levelup.example/promo", loadedUrl(start("https://levelup.example/promo")))
        assertEquals(0, mirrorService.requestCount)
    }
}
