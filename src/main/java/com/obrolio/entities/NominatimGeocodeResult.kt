/*
 * Coordinates of a Nominatim geocode hit, held as unparsed strings.
 */
package com.obrolio.entities

data class NominatimGeocodeResult(
    var lat: String,
    var lon: String
)
