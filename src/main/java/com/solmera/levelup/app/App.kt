package com.solmera.levelup.app

import android.app.Activity
import android.app.Application

class App : Application() {

    /**
     * The activity in the foreground, or null while none is.
     */
    var currentActivity: Activity? = null
}
