/*
 * Lets the user outline an offline map region, either by tapping points that form a polygon (TAP)
 * or by dragging a route on an overlay (LINE), and then starts its download. Points, mode,
 * corridor width and maximum zoom are kept as Compose state. They feed a derived tile and size
 * estimate through RegionGeometry and a snapshotFlow handed to RegionLineCollector. The MapLibre
 * map and its style are kept in MutableState holders and set once, inside the getMapAsync
 * callback. Effects and listeners read those holders later, so drawing only takes hold once the
 * style has loaded. The download button turns the points into geometry with RegionGeometry.build,
 * passes it to OfflineDownloader.start and then calls onDone.
 */
package info.galritro.journey.ui.offline

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import info.galritro.journey.R
import info.galritro.journey.offline.OfflineDownloader
import info.galritro.journey.offline.RegionGeometry
import info.galritro.journey.recording.RecordingState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

/** Sizing: rough average bytes per tile, used for the size estimate. */
private const val AVG_TILE_BYTES = 13_000L

/** Lowest zoom level included in an offline region. */
private const val MIN_ZOOM = 6

/**
 * Customize an offline region on the map:
 *  - TAP mode: place points; they form the region polygon.
 *  - LINE mode: drag to draw a polyline; corridor (0.5–5 km) is buffered around it.
 * Below the map: live tile/size estimate, detail slider, Start button.
 */
@Composable
fun RegionPickerScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The MapView is created once per composition inside remember; MapLibre.getInstance runs first
    // because MapLibre must be initialised before a MapView is constructed, and onCreate gets no
    // saved state.
    val mapView = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }
    // Keyed on Unit, so the view is started and resumed once on entry; the returned
    // MapViewDisposer is the effect's DisposableEffectResult and is disposed when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        mapView.onStart(); mapView.onResume()
        MapViewDisposer(mapView)
    }

    // The map and style are kept as MutableState objects, not only delegated vars, so the same
    // holders can be passed to the location effect and the region collector, which read them after
    // the map becomes ready.
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    var map by mapState
    val styleState = remember { mutableStateOf<Style?>(null) }
    var style by styleState
    var mode by remember { mutableStateOf(DrawMode.TAP) }
    // Pair of start position and whether it is a real fix. The live recording position is tried
    // first, then the last known location from GPS, network and passive, in that order.
    // runCatching swallows exceptions such as a missing location permission, and the fixed
    // fallback is flagged false.
    val startViewport = remember {
        val live = RecordingState.live.value
        val ll = live.lat; val ln = live.lng
        when {
            ll != null && ln != null -> LatLng(ll, ln) to true
            else -> runCatching {
                val lm = ctx.getSystemService(LocationManager::class.java)
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER).firstNotNullOfOrNull { lm?.getLastKnownLocation(it) }
                    ?.let { LatLng(it.latitude, it.longitude) to true }
            }.getOrNull() ?: (LatLng(53.11, 57.44) to false)
        }
    }
    var points by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var corridorKm by remember { mutableFloatStateOf(1.5f) }
    var maxZoom by remember { mutableFloatStateOf(14f) }
    // Holds a position only when the start viewport came from a real fix, so the my-location
    // button does nothing until one exists.
    val lastKnownState = remember { mutableStateOf<LatLng?>(if (startViewport.second) startViewport.first else null) }
    val lastKnownLatLng by lastKnownState
    var mapExpanded by remember { mutableStateOf(false) }
    val primary = MaterialTheme.colorScheme.primary

    // Recomputed only when points, mode, corridorKm or maxZoom change. The ring is closed in TAP
    // mode and buffered in LINE mode by the corridor in metres, so 1.5 km becomes 1500.0. A null
    // ring gives 0 tiles, which hides the size line.
    val estimatedTiles by remember {
        derivedStateOf {
            val poly = RegionGeometry.ringFor(points, mode == DrawMode.TAP, corridorKm * 1000.0)
            if (poly == null) 0L
            else RegionGeometry.estimateTiles(poly, MIN_ZOOM, maxZoom.toInt())
        }
    }
    // For example, 20,000 tiles × 13,000 bytes = 260,000,000 bytes, or 260.0 MB, which is above
    // the 250 MB warning threshold used below.
    val estimatedMb = estimatedTiles * AVG_TILE_BYTES / 1_000_000.0

    // The map == null check means camera, style and click setup run only for the first map
    // delivered, even if getMapAsync is called again on later updates.
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { mapView }, update = { mv ->
        mv.getMapAsync { newMap ->
            if (map == null) {
                map = newMap
                newMap.uiSettings.isDoubleTapGesturesEnabled = false
                // The start camera is at zoom 11 for a real position and at a wider zoom 8 for the
                // fallback.
                newMap.cameraPosition = CameraPosition.Builder()
                    .target(startViewport.first).zoom(if (startViewport.second) 11.0 else 8.0).build()
                // style is assigned only after every source and layer has been added, so any
                // reader of styleState always sees them present.
                newMap.setStyle(Style.Builder().fromUri("https://maps.example/tiles/style.json?v=3")) { s ->
                    // Background fill of the live region
                    s.addSource(GeoJsonSource(SRC))
                    // Fill, outline and vertex dots all share SRC; layers added later draw on top,
                    // so the dots sit above the line and the line above the fill.
                    s.addLayer(FillLayer(L_FILL, SRC).withProperties(
                        PropertyFactory.fillColor(primary.toArgbInt()),
                        PropertyFactory.fillOpacity(0.18f),
                    ))
                    s.addLayer(LineLayer(L_LINE, SRC).withProperties(
                        PropertyFactory.lineColor(primary.toArgbInt()),
                        PropertyFactory.lineWidth(2.5f),
                    ))
                    s.addLayer(CircleLayer(L_DOT, SRC).withProperties(
                        PropertyFactory.circleColor(primary.toArgbInt()),
                        PropertyFactory.circleRadius(4f),
                        PropertyFactory.circleStrokeColor(Color.WHITE),
                        PropertyFactory.circleStrokeWidth(1.5f),
                    ))
                    // The position dot has its own source and is added last, so it draws above all
                    // region layers.
                    s.addSource(GeoJsonSource(SRC_ME))
                    s.addLayer(CircleLayer(L_ME, SRC_ME).withProperties(
                        PropertyFactory.circleColor(Color.parseColor("#4aa3ff")),
                        PropertyFactory.circleRadius(6f),
                        PropertyFactory.circleStrokeColor(Color.WHITE),
                        PropertyFactory.circleStrokeWidth(2f),
                    ))
                    // Only a real start position seeds the dot; the fallback point is never shown
                    // as the user's location.
                    if (startViewport.second) {
                        s.getSourceAs<GeoJsonSource>(SRC_ME)?.setGeoJson(
                            Point.fromLngLat(startViewport.first.longitude, startViewport.first.latitude)
                        )
                    }
                    style = s
                }
                // mode is read when each click happens. In TAP mode each click appends a vertex,
                // and returning true marks the click as handled.
                newMap.addOnMapClickListener { ll ->
                    if (mode == DrawMode.TAP) points = points + ll
                    true
                }
            }
        }
    })

    // Location updates: move the "me" dot and center the camera on the first fix.
    DisposableEffect(map, style, effect = RegionPickerLocationEffect(ctx, startViewport, mapState, styleState, lastKnownState))

    // In LINE mode, intercept drawing on top of the map by overlaying a transparent gesture box.
    if (mode == DrawMode.LINE) {
        // In LINE mode this box covers the map and takes its drags. Each new drag clears the
        // points and starts a fresh polyline. Each drag position is converted from screen pixels
        // to LatLng through the map projection, and the step is skipped while the map or
        // projection is not yet available.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { /* start new line */ points = emptyList() },
                        onDrag = { change, _ ->
                            val m = map ?: return@detectDragGestures
                            val proj = m.projection ?: return@detectDragGestures
                            val ll = proj.fromScreenLocation(PointF(change.position.x, change.position.y))
                                ?: return@detectDragGestures
                            points = points + ll
                        },
                    )
                },
        )
    }

    // Disable / re-enable MapLibre pan/zoom based on mode.
    LaunchedEffect(mode) {
        // The effect restarts on every mode change; map gestures are on only in TAP mode, so in
        // LINE mode panning and zooming cannot compete with drawing.
        map?.uiSettings?.setAllGesturesEnabled(mode == DrawMode.TAP)
        // setAllGesturesEnabled(true) also turns double-tap zoom back on, so it is switched off
        // again after every mode change.
        map?.uiSettings?.isDoubleTapGesturesEnabled = false
    }

    // Redraw the region source whenever the shape inputs change.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the Triple differs from the previous one. maxZoom is not
        // part of it, so moving the detail slider alone sends nothing to the collector.
        snapshotFlow { Triple(points, mode, corridorKm) }.collect(RegionLineCollector(styleState))
    }

    // UI overlay.
    Box(Modifier.fillMaxSize()) {
        // These buttons stay visible whether or not the bottom panel is shown.
        Column(
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The button does nothing until a real position is known; otherwise it animates to
            // that position at zoom 13.
            FilledTonalIconButton(onClick = {
                lastKnownLatLng?.let { ll -> map?.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 13.0)) }
            }) {
                Icon(
                    painter = painterResource(R.drawable.ic_my_location),
                    contentDescription = "Моё местоположение",
                )
            }
            FilledTonalIconButton(onClick = { mapExpanded = !mapExpanded }) {
                Icon(
                    painter = painterResource(
                        if (mapExpanded) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen,
                    ),
                    contentDescription = if (mapExpanded) "Свернуть карту" else "Развернуть карту",
                )
            }
        }

        // When the map is expanded the whole panel is removed, leaving only the map and the
        // top-right buttons.
        if (!mapExpanded) Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                if (mode == DrawMode.LINE) "Проведи пальцем по маршруту (замкни — зальётся область)" else "Ставь точки по карте — получится область",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching mode clears the points, because the same list is read as a closed
                // polygon in TAP mode and as a buffered polyline in LINE mode.
                ModeChip("✋ Линия", mode == DrawMode.LINE) {
                    mode = DrawMode.LINE; points = emptyList()
                }
                ModeChip("✏️ Точки", mode == DrawMode.TAP) {
                    mode = DrawMode.TAP; points = emptyList()
                }
            }

            if (mode == DrawMode.LINE) {
                Text(
                    "Ширина коридора: ${"%.1f".format(corridorKm)} км",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                )
                // The corridor width moves continuously between 0.5 and 5 km and feeds both the
                // estimate and the drawn shape.
                Slider(
                    value = corridorKm, onValueChange = { corridorKm = it },
                    valueRange = 0.5f..5f,
                )
            }

            Text(
                "Детализация (зум до ${maxZoom.toInt()})",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )
            // steps = 2 gives four positions: 11, 12, 13 and 14. toInt() turns them into the zoom
            // shown in the label and used for the estimate.
            Slider(
                value = maxZoom, onValueChange = { maxZoom = it },
                valueRange = 11f..14f,
                steps = 2,
            )

            // The estimate appears only once a ring exists. Above 250 MB the text turns to the
            // error colour and adds a warning suffix.
            if (estimatedTiles > 0) {
                val sizeText = "≈ $estimatedTiles тайлов · ~${estimatedMb.toInt()} МБ" +
                    if (estimatedMb > 250.0) "  — большой регион" else ""
                Text(
                    sizeText,
                    color = if (estimatedMb > 250.0) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Undo exists only in TAP mode; a LINE drawing is replaced as a whole by the next
                // drag.
                if (mode == DrawMode.TAP) {
                    OutlinedButton(
                        onClick = { points = points.dropLast(1) },
                        modifier = Modifier.weight(1f),
                        enabled = points.isNotEmpty(),
                    ) { Text("↩ Удалить") }
                }
                OutlinedButton(
                    onClick = { points = emptyList() },
                    modifier = Modifier.weight(1f),
                    enabled = points.isNotEmpty(),
                ) { Text("Очистить") }
                // The button needs at least two points. If RegionGeometry.build still returns
                // null, the click does nothing. The name comes from the local time to the minute,
                // so two regions started in the same minute get the same name. Zooms go from
                // MIN_ZOOM to the slider value, and the screen density is passed along. onDone is
                // called right after start returns.
                Button(
                    onClick = {
                        val geom = RegionGeometry.build(
                            points,
                            mode == DrawMode.TAP,
                            corridorKm * 1000.0,
                        ) ?: return@Button
                        val name = "Регион " +
                            SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())
                        OfflineDownloader.start(
                            ctx, name, geom,
                            MIN_ZOOM.toDouble(),
                            maxZoom.toDouble(),
                            ctx.resources.displayMetrics.density,
                        )
                        onDone()
                    },
                    modifier = Modifier.weight(1.2f),
                    enabled = points.size >= 2,
                ) { Text("Скачать") }
            }

            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Назад") }
        }
    }
}

/**
 * Selects how points are collected and whether RegionGeometry treats them as a closed ring.
 */
internal enum class DrawMode { TAP, LINE }

/**
 * The source and layer ids are shared between layer setup and every lookup by id, so each pair
 * must match exactly.
 */
private const val SRC = "region-src"
private const val L_FILL = "region-fill"
private const val L_LINE = "region-line"
private const val L_DOT = "region-dot"

private const val SRC_ME = "me-src"
private const val L_ME = "me-dot"

/** Location updates for the picker: move the "me" dot and center the camera on the first fix. */
internal fun regionPickerEffect(
    ctx: Context,
    startViewport: Pair<LatLng, Boolean>,
    mapState: MutableState<MapLibreMap?>,
    styleState: MutableState<Style?>,
    lastKnownState: MutableState<LatLng?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // map and style are read once, when the effect is built; the listener keeps these values
    // rather than reading the holders again.
    val map = mapState.value
    val style = styleState.value
    var lastKnownLatLng by lastKnownState
    val lm = ctx.getSystemService(LocationManager::class.java)
    // Starts true when the start view already came from a real fix, so the camera is recentered
    // only once, on the first fix, and only after a fallback start.
    var centered = startViewport.second
    // Each fix updates the remembered position for the my-location button and moves the dot, if
    // the style is known.
    val listener = LocationListener { loc ->
        lastKnownLatLng = LatLng(loc.latitude, loc.longitude)
        style?.getSourceAs<GeoJsonSource>(SRC_ME)
            ?.setGeoJson(Point.fromLngLat(loc.longitude, loc.latitude))
        if (!centered) {
            centered = true
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 11.0))
        }
    }
    // Updates are requested only when both map and style exist. GPS and network feed the same
    // listener every 1000 ms with no minimum distance, and runCatching swallows failures such as a
    // missing permission.
    if (map != null && style != null) {
        runCatching {
            lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
            lm?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, listener)
        }
    }
    // The location manager and listener are handed to LocationUpdatesDisposer, which serves as the
    // effect's DisposableEffectResult.
    return LocationUpdatesDisposer(effectScope, lm, listener)
}

/**
 * A tappable label used as a mode toggle. The primary colour pair marks the selected mode and the
 * surface-variant pair the other, and a tap calls onClick whether or not it is already selected.
 */
@Composable
private fun ModeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        Modifier
            .background(bg, RoundedCornerShape(10.dp))
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(text, color = fg) }
}

/**
 * Scales each 0..1 Compose channel to 0..255 with truncation: alpha 1.0 gives 255 and 0.5 gives
 * 127. The result is the packed int that MapLibre colour properties take.
 */
private fun ComposeColor.toArgbInt(): Int =
    Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
