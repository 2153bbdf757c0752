package info.galritro.journey.ui.trip

import android.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import info.galritro.journey.ui.offline.OfflineBanner
import info.galritro.journey.ui.offline.rememberOffline
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * A map of one recorded track: the track drawn in the accent colour, a
 * start marker, a finish marker and a camera fitted to the path. Uses the
 * dark tile style when offline or in dark theme, the light one otherwise.
 */
@Composable
fun TrackMap(
    track: List<Pair<Double, Double>>, // (latitude, longitude), start first
    accentColor: Int,
    finishColor: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // MapLibre must be initialised before the first MapView is created; remember keeps one view
    // across recompositions.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null) }
    }
    DisposableEffect(Unit) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            // The view is destroyed when the composable leaves, so it is never reused after this.
            mapView.onDestroy()
        }
    }

    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }

    val offline = rememberOffline()
    val styleUrl = if (offline || isSystemInDarkTheme()) "https://maps.example/tiles/style.json?v=3"
    else "https://maps.example/tiles/style-light.json?v=3"

    Box(modifier) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.getMapAsync { if (map == null) map = it }
            },
        )
        if (offline) OfflineBanner(Modifier.align(Alignment.TopStart))
    }

    // Style first, with empty track sources and their layers.
    // Runs again when the colours change, so the layers take the new ones.
    LaunchedEffect(map, styleUrl, accentColor, finishColor) {
        // The map arrives asynchronously from getMapAsync; until then this effect does nothing and
        // reruns once map is set.
        val m = map ?: return@LaunchedEffect
        // setStyle clears the old style at once, so the filling effect waits for the new one.
        style = null
        m.setStyle(Style.Builder().fromUri(styleUrl)) { s ->
            s.addSource(GeoJsonSource(TRK))
            s.addSource(GeoJsonSource(START))
            s.addSource(GeoJsonSource(FINISH))
            s.addLayer(
                LineLayer("trk-l", TRK).withProperties(
                    PropertyFactory.lineColor(accentColor),
                    PropertyFactory.lineWidth(4f),
                )
            )
            // Markers are added after the line so they draw on top of it.
            s.addLayer(marker("start-l", START, accentColor))
            s.addLayer(marker("finish-l", FINISH, finishColor))
            // Publishing the style only after the sources exist lets the second effect look them
            // up; a style change replaces the sources, so they are refilled when style changes.
            style = s
        }
    }

    // Filling the sources needs the style in place; re-fitting is idempotent.
    LaunchedEffect(track, style) {
        val s = style ?: return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        // A line needs two points, and LatLngBounds.Builder needs at least two distinct points to
        // build; a shorter track leaves the sources empty and the camera where it was.
        if (track.size < 2) return@LaunchedEffect
        // GeoJSON orders coordinates longitude first, so each (latitude, longitude) pair is
        // swapped here; LatLng below keeps latitude first.
        val points = track.map { Point.fromLngLat(it.second, it.first) }
        s.getSourceAs<GeoJsonSource>(TRK)
            ?.setGeoJson(LineString.fromLngLats(points))
        s.getSourceAs<GeoJsonSource>(START)?.setGeoJson(points.first())
        s.getSourceAs<GeoJsonSource>(FINISH)?.setGeoJson(points.last())
        val bounds = LatLngBounds.Builder()
            .includes(track.map { LatLng(it.first, it.second) })
            .build()
        // The 80 is padding in pixels on each side, keeping the markers off the edges.
        m.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
    }
}

private fun marker(id: String, source: String, color: Int) = CircleLayer(id, source)
    .withProperties(
        PropertyFactory.circleColor(color),
        PropertyFactory.circleRadius(7f),
        PropertyFactory.circleStrokeColor(Color.WHITE),
        PropertyFactory.circleStrokeWidth(2.5f),
    )

private const val TRK = "trk"
private const val START = "start"
private const val FINISH = "finish"
