/*
 * Suspends until the pager's animated scroll to page idx finishes.
 */
package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerTo(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
