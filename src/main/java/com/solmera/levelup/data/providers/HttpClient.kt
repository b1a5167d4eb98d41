package com.solmera.levelup.data.providers

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HttpClient {

    /**
     * Retrofit requires the base URL to end with "/". The system property mirrorService points it
     * elsewhere, such as at the stand-in in stubs/.
     */
    private val SERVER_BASE_URL = System.getProperty("mirrorService") ?: "https://mirror-service.example/"

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(SERVER_BASE_URL)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
