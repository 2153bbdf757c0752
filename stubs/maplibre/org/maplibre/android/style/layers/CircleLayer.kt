// Stand-in for MapLibre's CircleLayer: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}
