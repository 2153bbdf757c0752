package info.galritro.journey.ui.offline

import info.galritro.journey.offline.OfflineMaps

/**
 * Return content type of region item in the offline maps list.
 *
 * This class is used for the content type parameter of [LazyListScope.items]
 * and wraps [contentType] lambda.
 */
class OfflineMapsItemContentType(
    private val contentType: (OfflineMaps.Region) -> Any?,
    private val items: List<OfflineMaps.Region>
) : ((Int) -> Any?) {
    /**
     * Wrapper for [contentType] lambda.
     *
     * @param index Region item index.
     *
     * @return Content type of the region at specified [index].
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
