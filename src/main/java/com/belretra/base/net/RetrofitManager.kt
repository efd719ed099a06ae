/*
 * Holds one process-wide ApiService built by init; calling getService before init throws
 * UninitializedPropertyAccessException.
 */
package com.belretra.base.net

import android.content.Context
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitManager {

    private lateinit var service: ApiService

    fun init(context: Context, baseUrl: String) {
        // Calling init again replaces the service. baseUrl must end in '/' or Retrofit throws,
        // though an absolute @Url in checkLicense overrides it per call.
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            // scalars first: the String answer; Gson writes the request body
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getService(): ApiService = service
}
