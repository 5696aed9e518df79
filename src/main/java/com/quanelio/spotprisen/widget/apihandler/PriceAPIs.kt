/*
 * Retrofit interfaces for the price server's three GET endpoints: areas, countries, and one area's
 * prices. Each is a suspend call that returns the raw Response, so callers can check its status.
 */
package com.quanelio.spotprisen.widget.apihandler

import com.quanelio.spotprisen.widget.apihandler.models.Area
import com.quanelio.spotprisen.widget.apihandler.models.Country
import com.quanelio.spotprisen.widget.apihandler.models.WidgetDataPrice
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface AreaAPI {
    @GET("areas")
    suspend fun getAreas(): Response<List<Area>>
}

interface CountryAPI {
    @GET("countries")
    suspend fun getCountries(): Response<List<Country>>
}

/** Today's prices for an area, one a hour. */
interface PriceAPI {
    /**
     * aID fills the {aID} path segment, so area 1 requests prices/1.
     */
    @GET("prices/{aID}")
    suspend fun getPrices(@Path("aID") aID: Int): Response<List<WidgetDataPrice>>
}
