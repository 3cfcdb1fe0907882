package au.com.valtetec.iqkradio.prayer

// Maps an index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (DayTimes) -> String,
    private val items: List<DayTimes>,
) : (Int) -> String {
    /**
     * Lazy lists require these keys to be unique across all items.
     */
    override fun invoke(index: Int) = key(items[index])
}
