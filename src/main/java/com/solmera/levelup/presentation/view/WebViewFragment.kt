/*
 * Shows a web page in a WebView and wires it to WebViewPresenter. onCreate builds the presenter.
 * onCreateView then configures the WebView with MyWebViewClient and a chrome client for file
 * inputs, and either loads the pathToLoad argument or restores saved WebView state. onViewCreated
 * notifies the presenter afterwards, so the presenter must exist before the view is made. Back
 * presses walk the WebView history and finish the activity when none is left. File inputs launch
 * an image picker whose result goes to the pending callback. getCurrentLink and showPopup post
 * their work to the UI thread.
 */
package com.solmera.levelup.presentation.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.solmera.levelup.R
import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.data.providers.PreferencesManager
import com.solmera.levelup.presentation.MyWebViewClient
import com.solmera.levelup.presentation.presenter.WebViewPresenter
import com.solmera.levelup.utils.DEBUG_TAG
import com.solmera.levelup.utils.LOG_TAG

internal class WebViewFragment : Fragment() {

    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Callback that WebView passes to onShowFileChooser. It is held until the picker returns,
     * answered once, then set to null so a later chooser can start.
     */
    var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that tags the picker launch so onActivityResult can recognise its reply.
     */
    private val FILE_CHOOSER_RESULT_CODE = 1

    private val chrome_package_name = "com.android.chrome"

    lateinit var webView: WebView
    private lateinit var webViewPresenter: WebViewPresenter
    private val webViewKey =  "WEB_VIEW"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val manager = PreferencesManager(requireContext())
        val contextManager = ContextManager(requireContext())

        webViewPresenter = WebViewPresenter(manager, this, contextManager)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_web_view, container, false)

        val link = requireArguments().getString("pathToLoad", "")
        Log.d(LOG_TAG,"open webView link : $link")

        webView = view.findViewById(R.id.mainWebView)
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true

        // Checks whether the Chrome package is installed and enabled. A missing package gives
        // false instead of throwing, and the flag is passed to MyWebViewClient.
        val isInstalled = try {
            requireActivity().packageManager.getApplicationInfo(chrome_package_name, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        val myWebClient = MyWebViewClient(webViewPresenter, isInstalled, requireContext(), webViewPresenter.baseHost)

        webView.webViewClient = myWebClient

        webView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                // Returning true tells WebView that the app will answer filePathCallback itself.
                return true
            }
        }
        // On first creation the argument link is loaded. After recreation the saved WebView bundle
        // is restored instead of loading the link again.
        if (savedInstanceState == null) {
            if (arguments != null) {
                webView.loadUrl(link)
            } else {
                Toast.makeText(context,
                    "Page path not found",
                    Toast.LENGTH_LONG).show()
            }
        } else {
            savedInstanceState.getBundle(webViewKey)?.let { webView.restoreState(it) }
        }

        // The callback is tied to viewLifecycleOwner, so it is removed when this view is
        // destroyed. While the view exists it stays enabled and consumes every back press.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if(webView.canGoBack()) {
                    webView.goBack()
                } else {
                    requireActivity().finish()
                }
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(DEBUG_TAG,"onViewCreated")
        webViewPresenter.onViewCreated()
    }

    private fun addWebViewClient(webViewClient: WebViewClient){
        webView.webViewClient = webViewClient
    }

    /**
     * Nests the WebView's state under webViewKey, which onCreateView and onViewStateRestored read
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        webView.saveState(bundle)
        outState.putBundle(webViewKey, bundle)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getBundle(webViewKey)?.let { webView.restoreState(it) }
    }

    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // Limits the picker to images. CATEGORY_OPENABLE asks only for content that can be opened
        // as a stream.
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the file-chooser request is handled, and only when a callback is still waiting for
        // an answer.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL){
                return
            }
            var result: Uri? = null
            if (intent != null  &&  resultCode == Activity.RESULT_OK) {
                result = intent.data
            }
            // uploadMessageAboveL takes precedence. Its handler builds its own URI array, so
            // result is used only for the single-URI callback.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return
        }
        var uriArr:Array<Uri>? = null


        // A cancelled pick or a null intent leaves uriArr null, which WebView treats as no file
        // chosen. A multi-pick fills the array from clipData, but a non-null dataString then
        // replaces it. For example, 3 clip items plus a dataString yield a one-element array.
        if ((uploadMessageAboveL != null  &&  resultCode == Activity.RESULT_OK) && intent != null) {
            val dataString = intent.dataString
            val clipData = intent.clipData
            if (clipData != null) {
                uriArr = Array(clipData.itemCount) {
                        i ->
                    clipData.getItemAt(i).uri
                }
            }
            if (dataString != null)
                uriArr = arrayOf(Uri.parse(dataString))
        }
        uploadMessageAboveL!!.onReceiveValue(uriArr)
        uploadMessageAboveL = null
    }
    /**
     * WebView.url is read on the UI thread, and a null url is passed on as an empty string.
     */
    fun getCurrentLink(){

        activity?.runOnUiThread {

            webViewPresenter.currentLink(webView.url ?: "")
        }
    }

    fun showPopup(popup: View?, fullscreen: Boolean = false){
        Log.d(DEBUG_TAG,"show native notification")
        // A null view returns before posting anything, so no window is shown.
        if(popup == null) return

        activity?.runOnUiThread {

            val window = if(fullscreen) PopupWindow(popup,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            else PopupWindow(popup,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The popup layout must contain allowButton and crossButton, because a null lookup
            // assigned to these non-null types throws.
            val acceptButton: CardView = popup.findViewById(R.id.allowButton)
            acceptButton.setOnClickListener {
                window.dismiss()
                showNotificationCenter()
            }

            val crossButton: ImageButton = popup.findViewById(R.id.crossButton)
            crossButton.setOnClickListener {
                window.dismiss()
            }

            // Sets the window elevation (API 21+) that creates a shadow.
            window.elevation = 10F

            // Slide in from the top, slide out towards the end.
            val slide = Slide()
            slide.slideEdge = Gravity.TOP
            window.enterTransition = slide

            val slideOut = Slide()
            slideOut.slideEdge = Gravity.END
            window.exitTransition = slideOut


            // Animates the WebView's next layout change, then anchors the popup at the top of the
            // WebView's window.
            TransitionManager.beginDelayedTransition(webView)
            window.showAtLocation(webView, Gravity.TOP, 0, 0)

        }
    }

    private fun showNotificationCenter(){
        val intent = Intent()

        // Opens the system notification settings for this package using the raw action and extra
        // strings. NEW_TASK lets the settings screen start in its own task.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
        startActivity(intent)
    }

}
