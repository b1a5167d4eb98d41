// Stand-in for the Customer.io Android SDK, which no registry here serves. It sends nothing: it logs
// each call and keeps the identified id and the names of the tracked events.
package io.customer.sdk

import android.util.Log

class CustomerIO private constructor() {

    var identifiedId: String? = null
        private set
    val trackedEvents = mutableListOf<String>()

    fun identify(id: String, attributes: Map<String, Any>) {
        Log.d(TAG, "identify $id $attributes")
        identifiedId = id
    }

    fun track(name: String, attributes: Map<String, Any>) {
        Log.d(TAG, "track $name $attributes")
        trackedEvents.add(name)
    }

    fun clearIdentify() {
        Log.d(TAG, "clearIdentify")
        identifiedId = null
    }

    companion object {
        private const val TAG = "CustomerIO"
        private val shared = CustomerIO()

        fun instance(): CustomerIO = shared
    }
}
