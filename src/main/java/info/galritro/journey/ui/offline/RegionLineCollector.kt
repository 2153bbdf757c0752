/*
 * Redraws the region preview in the style's "region-src" GeoJSON source each time the flow emits
 * points, draw mode and radius. Each emission rebuilds the whole feature collection and replaces
 * the source contents.
 */
package info.galritro.journey.ui.offline

import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.RegionGeometry
import kotlinx.coroutines.flow.FlowCollector
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

internal class RegionLineCollector(
    private val styleState: MutableState<Style?>,
) : FlowCollector<Triple<List<LatLng>, DrawMode, Float>> {
    override suspend fun emit(
        value: Triple<List<LatLng>, DrawMode, Float>,
    ) {
        val (points, mode, radiusKm) = value
        // If the style is not loaded yet or the source is missing, the emission is dropped; it is
        // not kept for later.
        val style = styleState.value ?: return
        val source = style.getSourceAs<GeoJsonSource>("region-src") ?: return
        // Region area, then the drawn line, then a marker for every point
        val features = ArrayList<Feature>()
        // The radius goes from km to metres, so 1.5 km becomes 1500.0. TAP mode is passed as a
        // flag, and a null geometry just omits the area.
        val geometry = RegionGeometry.build(points, mode == DrawMode.TAP, radiusKm.toDouble() * 1000)
        if (geometry != null) {
            features.add(Feature.fromGeometry(geometry))
        }
        // A LineString needs at least two points, so a single tap shows only its marker.
        if (points.size >= 2) {
            features.add(
                Feature.fromGeometry(
                    LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) })
                )
            )
        }
        for (point in points) {
            features.add(Feature.fromGeometry(Point.fromLngLat(point.longitude, point.latitude)))
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }
}
