/*
 * Plays the WebView engine's part by calling the clients MainActivity installs, and checks the
 * results: how links are routed and tagged, the user refresh and cookie poll after a page
 * finishes, the popup's two buttons, the file chooser round trip, and back navigation through
 * history.
 */
package com.solmera.levelup

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton

import com.solmera.levelup.presentation.view.MainActivity

import io.customer.sdk.CustomerIO

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The web screen: links, page loaded, popup buttons, file upload and back. The test plays
 * the page's part, as the WebView engine would.
 */
@RunWith(RobolectricTestRunner::class)
class WebScreenTest : AppTest() {

    /**
     * Hands the WebViewClient a tapped main-frame GET, as the engine does before following a link.
     */
    private fun click(webView: WebView, url: String) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client handled the load itself; the test requires this for every link it
        // clicks.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
    }

    @Test
    fun linksLoadInTheWebViewWithSourceOrOtherDomainsInChrome() {
        var webView = webViewOf(start("https://levelup.example/"))!!

        // A same-site link gets source=app_webview appended, joined by & when a query already
        // exists, and is left alone when source is already set.
        click(webView, "https://levelup.example/games")
        assertEquals("https://levelup.example/games?source=app_webview", webView.url)
        click(webView, "https://levelup.example/games?page=2")
        assertEquals("https://levelup.example/games?page=2&source=app_webview", webView.url)
        click(webView, "https://levelup.example/games?source=mail")
        assertEquals("https://levelup.example/games?source=mail", webView.url)
        // With no browser installed, another domain also loads here, tagged the same way.
        click(webView, "https://help.example.org/faq")
        assertEquals("https://help.example.org/faq?source=app_webview", webView.url)

        val chrome = PackageInfo().apply {
            packageName = "com.android.chrome"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome"; enabled = true }
        }
        // Installing an enabled browser package changes the routing: other domains now leave the
        // app.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(chrome)
        val activity = start("https://levelup.example/")
        webView = webViewOf(activity)!!
        click(webView, "https://help.example.org/faq")
        // The external link goes out as an ACTION_VIEW intent, and the WebView stays on its page.
        val customTab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, customTab.action)
        assertEquals("https://help.example.org/faq", customTab.dataString)
        assertEquals("https://levelup.example/", webView.url)
        // Non-web schemes such as tel: also leave as intents.
        click(webView, "tel:+10000000000")
        assertEquals("tel:+10000000000", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pageLoadedRefreshesTheStoredUserAndPollsTheCookies() {
        // The page, once finished, identifies with the id stored before start.
        preferences.setID("42")
        val webView = webViewOf(start("https://poll.levelup.example/"))!!

        // onPageFinished triggers both the identify call and the cookie poll.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertTrue(runUntil { CustomerIO.instance().identifiedId == "levelupcasino:42" })
        // There is no getCurrentLink call here: the poll itself must pick up the new userDetails,
        // even with another cookie beside it.
        CookieManager.getInstance().setCookie(webView.url, "lang=en")
        CookieManager.getInstance().setCookie(webView.url, "userDetails=${userDetails("7")}")
        assertTrue(runUntil { preferences.getID() == "7" })
    }

    private fun startWithPopup(): MainActivity {
        preferences.isPropositionTime() // the first start; the prompt comes on the second
        val activity = start("https://levelup.example/")
        // Waits for the start prompt's popup to be up before the test presses its buttons.
        assertTrue(runUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true })
        return activity
    }

    @Test
    fun popupAllowOpensTheAppsNotificationSettings() {
        val activity = startWithPopup()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

        // Allow opens this package's notification settings and closes the popup.
        popup.contentView.findViewById<android.view.View>(R.id.allowButton).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals("com.solmera.levelup", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertFalse(popup.isShowing)
    }

    @Test
    fun popupCrossClosesIt() {
        val activity = startWithPopup()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

        popup.contentView.findViewById<ImageButton>(R.id.crossButton).performClick()
        assertFalse(popup.isShowing)
        // The cross only closes the popup; no activity starts.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileChooserHandsThePickedImageToThePage() {
        val activity = start("https://levelup.example/")
        val webView = webViewOf(activity)!!
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val image = Uri.parse("content://media/images/1")

        // No params are given; the test expects an image-only GET_CONTENT wrapped in a chooser and
        // started for a result.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertEquals("image/*", getContent.type)
        // The result's data Uri reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), picked.single())

        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null)
        // A cancelled pick still calls the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked.last())
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = start("https://levelup.example/")
        val webView = webViewOf(activity)!!
        // Two history entries: the start page, then games.
        shadowOf(webView).pushEntryToHistory(webView.url)
        click(webView, "https://levelup.example/games")
        shadowOf(webView).pushEntryToHistory(webView.url)

        // The first back goes back in the WebView and keeps the activity; with no history left,
        // the second back finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://levelup.example/", webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
