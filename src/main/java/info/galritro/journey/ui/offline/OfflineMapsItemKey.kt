package info.galritro.journey.ui.offline

import info.galritro.journey.offline.OfflineMaps

/**
 * Return key of region item in the offline maps list.
 *
 * Maps an item index to the region at that index and wraps [key] lambda.
 */
class OfflineMapsItemKey(
    private val key: (OfflineMaps.Region) -> Any,
    private val items: List<OfflineMaps.Region>
) : ((Int) -> Any) {
    /**
     * Wrapper for [key] lambda.
     *
     * @param index Region item index.
     *
     * @return Key of the region at specified [index].
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
