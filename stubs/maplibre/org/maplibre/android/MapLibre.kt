// Stand-in for MapLibre's MapLibre: the native renderer cannot load on the JVM.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** One instance per application, as the real one keeps it for the process. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: MapLibre(app).also { instance = it }
        }
    }
}
