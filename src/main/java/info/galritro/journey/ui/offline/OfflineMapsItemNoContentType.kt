package info.galritro.journey.ui.offline

/**
 * Default content type of a region item in the offline maps list.
 *
 * Used as the content type lambda wrapped by [OfflineMapsItemContentType].
 *
 * It just returns `null`.
 *
 * @see OfflineMapsItemContentType
 */
object OfflineMapsItemNoContentType : (Any?) -> (Nothing?) {
    /**
     * @return `null`.
     */
    override fun invoke(item: Any?) = null
}
