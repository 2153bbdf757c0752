// Stand-in for MapLibre's OfflineRegionError: the native renderer cannot load on the JVM.
package org.maplibre.android.offline

class OfflineRegionError(val reason: String, val message: String)
