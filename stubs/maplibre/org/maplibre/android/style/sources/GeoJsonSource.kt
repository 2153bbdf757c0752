// Stand-in for MapLibre's GeoJsonSource: the native renderer cannot load on the JVM.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.GeoJson
import org.maplibre.geojson.Geometry

/** Keeps the last GeoJSON it was given (null until the first set). */
class GeoJsonSource(id: String) : Source(id) {
    var geoJson: GeoJson? = null
        private set

    fun setGeoJson(geometry: Geometry) { geoJson = geometry }
    fun setGeoJson(feature: Feature) { geoJson = feature }
    fun setGeoJson(featureCollection: FeatureCollection) { geoJson = featureCollection }
}
