/*
 * Declares the licence check: a POST of a serialised body to a full URL, answered as a raw string.
 */
package com.belretra.base.net

import com.belretra.base.net.request.CheckRequest
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @POST
    fun checkLicense(@Url url: String, @Body request: CheckRequest): Observable<String>
}
