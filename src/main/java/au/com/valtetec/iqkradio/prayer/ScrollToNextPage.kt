package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.pager.PagerState

/** Go to the next page. */
private suspend fun scrollToNextPage(pagerState: PagerState) {
    // Animated, so this suspends until the scroll ends or is cancelled.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
