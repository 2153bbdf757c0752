// Stand-in for MapLibre's FillLayer: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}
