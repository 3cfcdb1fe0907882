package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.pager.PagerState

/** Go to the previous page. */
private suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // Animated, so this suspends until the scroll ends or is cancelled.
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
