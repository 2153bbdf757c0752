// Stand-in for MapLibre's PropertyValue: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)
