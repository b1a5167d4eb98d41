/*
 * Declares the Retrofit endpoint that fetches mirror data as an RxJava Single.
 */
package com.solmera.levelup.data.providers

import com.solmera.levelup.entity.MirrorData
import io.reactivex.Single
import retrofit2.http.GET

interface ApiService {

    @GET("/app-mirror")
    fun getLinks(): Single<MirrorData>

}
