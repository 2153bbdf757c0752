// Stand-in for MapLibre's Source: the native renderer cannot load on the JVM.
package org.maplibre.android.style.sources

abstract class Source internal constructor(val id: String)
