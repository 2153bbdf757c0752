// Stand-in for MapLibre's Style: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** Keeps its uri and the sources and layers added to it, by id, in order. */
class Style internal constructor(val uri: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()

    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers[layer.id] = layer }
    fun getSource(id: String): Source? = sources[id]
    fun getLayer(id: String): Layer? = layers[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    class Builder {
        var uri: String = ""
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
