package info.galritro.journey.offline

import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Offline-pack shaping: builds the region polygon for an offline pack as a band around a route
 * instead of its rectangular envelope, and estimates how many tiles that region covers.
 */
object RegionGeometry {
    /**
     * WGS84 equatorial radius in metres, used as a spherical Earth radius throughout.
     */
    private const val EARTH = 6_378_137.0

    /** @return closed ring (for the region preview) or null when fewer than two thinned points
     *  remain: a corridor around [points], or the points themselves closed into a ring when
     *  [tapMode] is set or they form a loop. */
    fun ringFor(points: List<LatLng>, tapMode: Boolean, corridorMeters: Double): List<LatLng>? {
        // Thinning first means near-duplicate points never produce a zero-length bearing or a
        // degenerate ring.
        val pts = thinned(points)
        if (pts.size < 2) return null
        return if (tapMode || isClosedLoop(pts)) {
            // Closed ring: the points are closed back onto their first point; [corridorMeters]
            // is not used here.
            ArrayList<LatLng>(pts).apply { add(pts.first()) }
        } else {
            corridorRing(pts, corridorMeters)
        }
    }

    /** Build the region polygon for [points], or null if we have too little to enclose yet. */
    fun build(points: List<LatLng>, tapMode: Boolean, corridorMeters: Double): Geometry? {
        val closed = ringFor(points, tapMode, corridorMeters) ?: return null
        val ring = closed.map { Point.fromLngLat(it.longitude, it.latitude) }
        return Polygon.fromLngLats(listOf(ring))
    }

    // ---- ring constructors ----------------------------------------------------------------

    /** A closed ring shaped like the route: walk every point, step its perpendicular by half of
     *  [widthMeters], left side forward, right side back, then close. Self-intersection at sharp
     *  bends is harmless for a tile-cover geometry. */
    private fun corridorRing(pts: List<LatLng>, widthMeters: Double): List<LatLng> {
        val halfWidthMeters = widthMeters / 2
        val left = ArrayList<LatLng>(pts.size)
        val right = ArrayList<LatLng>(pts.size)
        pts.indices.forEach { i ->
            val b = bearing(pts[max(0, i - 1)], pts[min(pts.lastIndex, i + 1)])
            left.add(offset(pts[i], b - 90.0, halfWidthMeters))
            right.add(offset(pts[i], b + 90.0, halfWidthMeters))
        }
        return ArrayList<LatLng>(pts.size * 2 + 1).apply {
            // Left side forward, right side reversed, then the first left point again: 2n+1
            // vertices, closed.
            addAll(left); addAll(right.reversed()); add(left.first())
        }
    }

    // ---- geodesy ---------------------------------------------------------------------------

    /** Loop = at least three points AND ends near where it started relative to its own size. */
    private fun isClosedLoop(pts: List<LatLng>): Boolean {
        if (pts.size < 3) return false
        // Example: a 10 km-diagonal route ending 1.5 km from its start counts as a loop (tolerance
        // 2 km).
        return haversine(pts.first(), pts.last()) < boundingExtent(pts) * 0.2
    }

    /** Point reached from [p] along bearing [bearingDeg] (0=N, 90=E) after [meters] on a great circle. */
    private fun offset(p: LatLng, bearingDeg: Double, meters: Double): LatLng {
        val brng = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(p.latitude)
        val lon1 = Math.toRadians(p.longitude)
        // Distance converted to angular distance in radians on the sphere.
        val ang = meters / EARTH
        val lat2 = asin(sin(lat1) * cos(ang) + cos(lat1) * sin(ang) * cos(brng))
        val lon2 = lon1 + atan2(sin(brng) * sin(ang) * cos(lat1), cos(ang) - sin(lat1) * sin(lat2))
        return LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2))
    }

    /** Initial bearing in degrees 0..360 from [a] to [b]. */
    private fun bearing(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        var brng = Math.toDegrees(atan2(y, x))
        // atan2 yields -180..180; shifting by 360 and taking the remainder maps it into 0..360.
        brng = (brng + 360.0) % 360.0
        return brng
    }

    /** Great-circle distance in metres between two points. */
    fun haversine(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        // Clamping at 1 guards asin against rounding pushing sqrt(h) just above 1 for antipodal
        // points.
        return EARTH * 2 * asin(min(1.0, sqrt(h)))
    }

    /** Diagonal of the points' bounding box, in metres — a scale for the loop-closure tolerance. */
    private fun boundingExtent(pts: List<LatLng>): Double {
        val minLat = pts.minOf { it.latitude }; val maxLat = pts.maxOf { it.latitude }
        val minLon = pts.minOf { it.longitude }; val maxLon = pts.maxOf { it.longitude }
        return haversine(LatLng(minLat, minLon), LatLng(maxLat, maxLon))
    }

    /** Thin so consecutive kept vertices are more than 8 m apart; the first point is always kept. */
    private fun thinned(points: List<LatLng>): List<LatLng> {
        val out = ArrayList<LatLng>()
        points.forEachIndexed { i, p ->
            if (i == 0 || haversine(out.last(), p) > 8.0) out.add(p)
        }
        return out
    }

    /**
     * Shoelace area on an equirectangular projection about the mean latitude; expects a ring whose
     * last point repeats the first, since the closing edge is not added.
     */
    private fun polygonAreaM2(ring: List<LatLng>): Double {
        val lat0 = ring.map { it.latitude }.average()
        val kx = 111_320.0 * cos(Math.toRadians(lat0)); val ky = 111_320.0
        var a = 0.0
        for (i in 0 until ring.size - 1) {
            val x1 = ring[i].longitude * kx; val y1 = ring[i].latitude * ky
            val x2 = ring[i + 1].longitude * kx; val y2 = ring[i + 1].latitude * ky
            a += x1 * y2 - x2 * y1
        }
        return kotlin.math.abs(a) / 2
    }

    /** Estimated tiles in the (axis-aligned bbox of the) corridor area, scaled by the
     *  polygon/bbox area ratio. Slightly OVER-states the corner tiles the tight ring skips, so it
     *  aims high. Returns 0 when there's nothing to enclose, otherwise at least 1. */
    fun estimateTiles(ring: List<LatLng>, minZoom: Int, maxZoom: Int): Long {
        if (ring.size < 3) return 0
        val minLat = ring.minOf { it.latitude }; val maxLat = ring.maxOf { it.latitude }
        val minLon = ring.minOf { it.longitude }; val maxLon = ring.maxOf { it.longitude }
        // Clamped to at least 0.05 so a thin or self-intersecting ring still counts some tiles,
        // and to at most 1 so the estimate never exceeds the full bbox.
        val areaRatio = (polygonAreaM2(ring) / bboxAreaM2(minLat, maxLat, minLon, maxLon))
            .coerceIn(0.05, 1.0)
        var tiles = 0.0
        for (z in minZoom..maxZoom) {
            val x0 = lon2x(minLon, z); val x1 = lon2x(maxLon, z)
            val y0 = lat2y(maxLat, z); val y1 = lat2y(minLat, z)
            // Tile rows grow southward, so maxLat gives the smaller y. Example: at z=1 a bbox
            // spanning both hemispheres and both halves of longitude covers 2×2 = 4 tiles.
            val n = (x1 - x0 + 1).toLong() * (y1 - y0 + 1)
            tiles += n * areaRatio
        }
        return tiles.toLong().coerceAtLeast(1)
    }

    private fun bboxAreaM2(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): Double =
        max(1.0, (maxLon - minLon) * 111_320.0 * cos(Math.toRadians((minLat + maxLat) / 2)) *
            ((maxLat - minLat) * 111_320.0))

    private fun lon2x(lon: Double, z: Int): Int {
        val n = 1 shl z
        // Clamped so lon = 180 falls in the last column instead of one past it.
        return (floor((lon + 180.0) / 360.0 * n).toInt()).coerceIn(0, n - 1)
    }

    private fun lat2y(lat: Double, z: Int): Int {
        val rad = Math.toRadians(lat)
        // Web Mercator row formula; the clamp below keeps latitudes beyond about ±85.05° in the
        // first or last row.
        val y = (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0
        val n = 1 shl z
        return floor(y * n).toInt().coerceIn(0, n - 1)
    }
}
