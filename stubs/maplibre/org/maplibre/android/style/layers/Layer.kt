// Stand-in for MapLibre's Layer: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

/** Keeps the properties set on it by name (e.g. "line-color"). */
abstract class Layer internal constructor(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) {
        for (p in values) properties[p.name] = p.value
    }
}
