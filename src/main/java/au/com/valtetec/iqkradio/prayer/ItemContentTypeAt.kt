package au.com.valtetec.iqkradio.prayer

// Maps an index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (DayTimes) -> String,
    private val items: List<DayTimes>,
) : (Int) -> String {
    /**
     * Items with equal types can reuse each other's compositions.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
