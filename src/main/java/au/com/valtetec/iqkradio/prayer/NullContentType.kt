package au.com.valtetec.iqkradio.prayer

// Default content type for items(): every item gets null.
private object NullContentType : (Any) -> Any? {
    /**
     * A null content type puts every item in one reuse pool.
     */
    override fun invoke(p1: Any) = null
}
