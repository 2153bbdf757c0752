// Stand-in for MapLibre's LineLayer: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}
