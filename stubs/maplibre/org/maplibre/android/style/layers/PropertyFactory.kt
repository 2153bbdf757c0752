// Stand-in for MapLibre's PropertyFactory: the native renderer cannot load on the JVM.
package org.maplibre.android.style.layers

object PropertyFactory {
    /**
     * Colours stay raw Ints here, whereas the real factory turns them into rgba strings.
     */
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun fillColor(value: Int) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
