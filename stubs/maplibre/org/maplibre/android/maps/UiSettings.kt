// Stand-in for MapLibre's UiSettings: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isDoubleTapGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
        isDoubleTapGesturesEnabled = enabled
    }
}
