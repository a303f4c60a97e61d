/*
 * Requests a driving route through the points of a list of actions from an OSRM server whose base
 * URL comes from a preference, and parses the JSON reply into an OSRMResult. Coordinates join the
 * path in list order. Network errors, non-200 codes and parse failures all end in a null result.
 */
package com.obrolio.services.address

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.actions.Action2
import com.obrolio.entities.OSRMResult
import com.obrolio.logging.Logger2
import com.obrolio.utils.AgPreferences
import okhttp3.Request

object OSRMService {
    private val TAG = OSRMService::class.simpleName
    private var ROUTER_URL = "https://router.project-osrm.org/route/v1/driving/"
    private var TEST_URL = "https://test-osrm.mapservice.example/route/v1/driving/"
    // the server is the preference PREF_KEY_OSRM_URL
    private val OSRM5_URL get() = AgPreferences.getString("PREF_KEY_OSRM_URL", "https://osrm5.mapservice.example/") + "route/v1/driving/"
    private val ROUTE_OPTIONS = "?alternatives=false&steps=false&overview=full"

    suspend fun getRouteData(actions: List<Action2>): OSRMResult? {
        // Build URL
        val urlParams = StringBuilder()
        // Actions without a point, or with a zero latitude or longitude, are skipped.
        actions.filter { it.point != null && it.point!!.latitude != 0.0 && it.point!!.longitude != 0.0 }.forEach {
            val point = it.point!!
            // Each point is written longitude first, then latitude, followed by a separator.
            urlParams.append("${point.longitude},${point.latitude};")
        }
        // Strips the trailing ';'. With no usable points the builder is empty and no route is
        // requested.
        if (urlParams.isEmpty()) return null
        // For example, "13.4,52.5;13.5,52.6;" becomes "13.4,52.5;13.5,52.6".
        val url = urlParams.substring(0, urlParams.length - 1)

        // The identity encoding header asks the server to send the body uncompressed.
        val request = Request.Builder()
            .url(OSRM5_URL + url + ROUTE_OPTIONS)
            .addHeader("Accept-Encoding", "identity")
            .build()
        var result: OSRMResult? = null

        // A failed call returns null here instead of propagating.
        val response = try {
            ObrolioLauncherApplication.httpClient.newCall(request).await()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            // Non-200 codes are logged and fall through to return the still-null result.
            if (response.code == 200) {
                result = ObrolioLauncherApplication.config.readValue(response.body?.string(), OSRMResult::class.java)
                response.body?.close()
                return result
            } else Logger2.logOther(TAG, "Bad response routeData not retrieved, server responded: " + response.code)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
