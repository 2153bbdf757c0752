// Stand-in for MapLibre's OfflineGeometryRegionDefinition: the native renderer cannot load on the JVM.
package org.maplibre.android.offline

import org.maplibre.geojson.Geometry

class OfflineGeometryRegionDefinition(
    val styleURL: String,
    val geometry: Geometry,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
)
