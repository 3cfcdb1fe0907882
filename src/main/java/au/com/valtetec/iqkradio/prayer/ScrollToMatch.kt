package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

/** Scroll a search match into view, two rows below the top, if this page is still the current one. */
private suspend fun scrollToMatch(matchIdx: Int, pagerState: PagerState, page: Int, listState: LazyListState) {
    // A negative index means no match; skip if another page is now current.
    if (matchIdx < 0 || pagerState.currentPage != page) return
    delay(60)
    // Match 5 scrolls to item 3; matches 0 and 1 clamp to 0.
    listState.animateScrollToItem(maxOf(0, matchIdx - 2))
}
