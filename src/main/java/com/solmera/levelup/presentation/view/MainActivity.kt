/*
 * Hosts the app's single screen. onCreate inflates the layout, builds MainPresenter, and then
 * decides what to show first. A non-empty LINK_TO_LOAD extra opens WebViewFragment at once.
 * Otherwise, if the intent has no data URI, presenter.viewReady starts loading. While resumed, the
 * activity registers itself as App.currentActivity and removes itself on pause and destroy. The
 * presenter calls back into startWebViewFragment, showInternetNotification and hideProgressBar.
 */
package com.solmera.levelup.presentation.view

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.solmera.levelup.R
import com.solmera.levelup.app.App
import com.solmera.levelup.data.ContextManager
import com.solmera.levelup.model.CustomerAttribution
import com.solmera.levelup.presentation.presenter.MainPresenter
import com.solmera.levelup.utils.FragmentUtil
import com.solmera.levelup.utils.LINK_TO_LOAD
import com.solmera.levelup.utils.LOG_TAG

internal class MainActivity : AppCompatActivity() {

    private lateinit var myApp: App
    private lateinit var  progressBar: ProgressBar

    lateinit var presenter: MainPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)

        myApp = applicationContext as App
        val manager = ContextManager(applicationContext)

        presenter = MainPresenter(this, manager)

        val link = intent.getStringExtra(LINK_TO_LOAD)
        Log.d(LOG_TAG,"intent link : $link")

        // A missing or empty extra falls to the presenter path. If the intent carries data,
        // neither branch runs and the inflated layout stays as it is.
        if(link != null && link != "") {
            startWebViewFragment(link)
        } else {
            if(this.intent?.data == null) {
                presenter.viewReady()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        CustomerAttribution.logEvent("app_opened")
    }

    override fun onResume() {
        super.onResume()
        myApp.currentActivity = this
    }
    override fun onPause() {
        clearReferences()
        super.onPause()
    }

    override fun onStop() {
       super.onStop()

    }

    override fun onDestroy() {
        CustomerAttribution.logEvent("app_closed")
        clearReferences()

        super.onDestroy()
    }

    /**
     * Clears App.currentActivity only when it still points to this instance, so a newer activity
     * that registered itself in onResume is not unset.
     */
    private fun clearReferences(){
        val currActivity = myApp.currentActivity
        if (this == currActivity)
            myApp.currentActivity = null
    }

    fun startWebViewFragment(path: String){
        Log.d(LOG_TAG,"start webView link : $path")
        val fragment = WebViewFragment()
        val bundle = Bundle()
        bundle.putString("pathToLoad", path)
        fragment.arguments = bundle

        // Any exception from the swap is printed and swallowed, so the fragment currently shown
        // stays in place.
        try {
            val fm: FragmentManager = supportFragmentManager
            FragmentUtil.swapFragments(fm, R.id.fragment_container, fragment)
        }catch (ex : Exception){
            ex.printStackTrace()
        }
    }

    fun showInternetNotification(){

        Toast.makeText(this,"No Service",
            Toast.LENGTH_LONG).show()
    }

    fun hideProgressBar(){
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        progressBar.visibility = View.INVISIBLE
    }

}
