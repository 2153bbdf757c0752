// Stand-in for MapLibre's OfflineRegionStatus: the native renderer cannot load on the JVM.
package org.maplibre.android.offline

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
