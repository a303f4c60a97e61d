/*
 * Looks up a free-text address on a Nominatim search endpoint, whose base URL comes from a
 * preference, and parses the JSON reply into an array of results. The request goes through the
 * suspending await, so the caller's thread is not blocked while it waits.
 */
package com.obrolio.services.address

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.NominatimGeocodeResult
import com.obrolio.logging.Logger2
import com.obrolio.utils.AgPreferences
import okhttp3.OkHttpClient

object NominatimService
{
    private val TAG = NominatimService::class.simpleName
    // the server is the preference PREF_KEY_NOMINATIM_URL
    private val BASE_URL get() = AgPreferences.getString("PREF_KEY_NOMINATIM_URL", "https://nominatim.mapservice.example/") + "search.php?format=json&q="

    /**
     * Geocode an address to get an GPS Point
     */
    suspend fun geocode(query: String): Array<NominatimGeocodeResult>? {

        val client = OkHttpClient()
        val request = okhttp3.Request.Builder()
            .url(BASE_URL + query)
            .addHeader("content-type", "application/json")
            .build()
        // A connection failure thrown by await is not caught here and reaches the caller.
        val response = client.newCall(request).await()
        // Only HTTP 200 is parsed; any other code is logged and gives null.
        if (response.code == 200) {
            var results: Array<NominatimGeocodeResult>? = null
            try {

                // A parse failure leaves results null, so the caller sees the same null for bad
                // JSON as for a non-200 reply.
                results = ObrolioLauncherApplication.config.readValue(response.body?.string(), Array<NominatimGeocodeResult>::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            response.body?.close()
            return results
        } else
            Logger2.logOther(TAG,"Bad response geocoding not executed, server responded: "+response.code)
        return null


    }
}
