/*
 * Holds one latitude/longitude pair, the row shape that observeTrack returns.
 */
package info.galritro.journey.data

data class LatLngRow(val lat: Double, val lng: Double)
