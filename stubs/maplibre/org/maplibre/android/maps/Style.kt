// Stand-in for MapLibre's Style: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * Keeps its uri and the sources and layers added to it, by id, in order. As in the real SDK, a style
 * answers only from its load until a newer style replaces it; before and after, each call throws.
 */
class Style internal constructor(val uri: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()
    internal var loaded = false

    private fun ensureLoaded() = check(loaded) { "Style $uri is not the loaded style" }

    fun addSource(source: Source) { ensureLoaded(); sources[source.id] = source }
    fun addLayer(layer: Layer) { ensureLoaded(); layers[layer.id] = layer }
    fun getSource(id: String): Source? { ensureLoaded(); return sources[id] }
    fun getLayer(id: String): Layer? { ensureLoaded(); return layers[id] }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? { ensureLoaded(); return sources[id] as? T }

    class Builder {
        var uri: String = ""
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
