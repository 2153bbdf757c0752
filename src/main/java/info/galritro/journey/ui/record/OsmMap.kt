/*
 * Shows a MapLibre map in Compose that draws a recorded track and the current position, and keeps
 * the camera on that position at the given tilt. The MapView is created once and its lifecycle is
 * driven by hand. Control then passes through two effects. The first waits for the map from
 * getMapAsync, loads the theme's style, and adds empty track and position sources and layers. The
 * second runs only after that style is published in styleState, and it fills the sources and moves
 * the camera.
 */
package info.galritro.journey.ui.record

import android.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import info.galritro.journey.ui.offline.OfflineBanner
import info.galritro.journey.ui.offline.rememberOffline
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * The style effect creates sources and layers under these ids, and the drawing effect looks them
 * up by the same ids, so both must match.
 */
private const val SRC_TRACK = "track-src"
private const val SRC_POS = "pos-src"
private const val LAYER_TRACK = "track-layer"
private const val LAYER_POS = "pos-layer"

/**
 * Карта MapLibre: маршрут и текущая позиция рисуются поверх стиля,
 * камера следует за позицией с заданным наклоном.
 */
@Composable
fun OsmMap(
    lat: Double?,
    lng: Double?,
    tilt: Double,
    track: List<Pair<Double, Double>>,
    accentColor: Int,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // MapLibre.getInstance runs before the MapView is built, and remember keeps the same view
    // across recompositions; onCreate gets no saved state.
    val view = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }

    // MapView сам не следит за lifecycle, поэтому
    // его onStart/onResume/onPause/onStop/onDestroy вызываем сами
    DisposableEffect(Unit) {
        // Start and resume on entering composition, then pause, stop and destroy in reverse order
        // when it leaves.
        view.onStart()
        view.onResume()
        onDispose {
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
    }

    // mapState is set once from getMapAsync, and styleState is non-null only while a fully
    // prepared style is loaded.
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleState = remember { mutableStateOf<Style?>(null) }

    // Офлайн — тёмный стиль; онлайн — по системной теме.
    val offline = rememberOffline()
    // Being offline forces the dark style whatever the system theme is.
    val dark = offline || isSystemInDarkTheme()
    val styleUrl = if (dark) "https://tiles.example/tiles/style.json?v=3"
                   else "https://tiles.example/tiles/style-light.json?v=3"

    Box(modifier) {
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
            update = { mv ->
                mv.getMapAsync { map ->
                    if (mapState.value == null) {
                        // update runs on every recomposition, so the null check keeps the first
                        // map and sets the gesture flags just once.
                        mapState.value = map
                        map.uiSettings.isRotateGesturesEnabled = true
                        map.uiSettings.isTiltGesturesEnabled = true
                    }
                }
            },
        )
        if (offline) {
            OfflineBanner(Modifier.align(Alignment.TopStart))
        }
    }

    // Стиль грузится асинхронно и задаётся заново при смене карты, темы или цвета;
    // источники и слои маршрута и позиции добавляются в каждый новый стиль
    LaunchedEffect(mapState.value, styleUrl, accentColor) {
        // Before getMapAsync delivers a map this does nothing, and the effect runs again once
        // mapState changes.
        val map = mapState.value ?: return@LaunchedEffect
        // setStyle clears the old style at once, so the drawing effect waits for the new one.
        styleState.value = null
        // The callback runs after the style loads; the sources start empty until the drawing
        // effect fills them.
        map.setStyle(Style.Builder().fromUri(styleUrl)) { s ->
            s.addSource(GeoJsonSource(SRC_TRACK))
            s.addSource(GeoJsonSource(SRC_POS))
            s.addLayer(LineLayer(LAYER_TRACK, SRC_TRACK).withProperties(
                PropertyFactory.lineColor(accentColor),
                PropertyFactory.lineWidth(4f),
            ))
            s.addLayer(CircleLayer(LAYER_POS, SRC_POS).withProperties(
                PropertyFactory.circleColor(accentColor),
                PropertyFactory.circleRadius(7f),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2.5f),
            ))
            // Publishing the style restarts the drawing effect, so the track and position are
            // redrawn on each new style.
            styleState.value = s
        }
    }

    // styleState is a key so the data is pushed again into every freshly loaded style.
    LaunchedEffect(lat, lng, tilt, track, styleState.value) {
        val style = styleState.value ?: return@LaunchedEffect
        val map = mapState.value ?: return@LaunchedEffect
        // Track pairs are (lat, lng) but GeoJSON wants lng first, so (55.1, 37.2) becomes
        // Point(37.2, 55.1); with fewer than two points no line can form, so an empty collection
        // is set.
        style.getSourceAs<GeoJsonSource>(SRC_TRACK)?.let { src ->
            if (track.size >= 2) {
                src.setGeoJson(LineString.fromLngLats(track.map { (la, ln) ->
                    Point.fromLngLat(ln, la)
                }))
            } else {
                src.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            }
        }
        // With a known position, the dot and the camera move there at zoom 15.5 and the requested
        // tilt.
        if (lat != null && lng != null) {
            style.getSourceAs<GeoJsonSource>(SRC_POS)?.setGeoJson(Point.fromLngLat(lng, lat))
            map.cameraPosition = CameraPosition.Builder()
                .target(LatLng(lat, lng))
                .zoom(15.5)
                .tilt(tilt)
                .build()
        } else {
            // пока нет координат: применяем хотя бы наклон
            map.cameraPosition = CameraPosition.Builder()
                .target(map.cameraPosition.target ?: LatLng(55.75, 37.62))
                .zoom(if (map.cameraPosition.zoom < 3) 9.0 else map.cameraPosition.zoom)
                .tilt(tilt)
                .build()
        }
    }
}
