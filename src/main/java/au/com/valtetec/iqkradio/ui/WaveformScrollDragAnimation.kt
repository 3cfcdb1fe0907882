/*
 * Springs a drag offset back to zero, writing each animated frame into the shared state.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/**
 * Suspends until the spring settles, and a damping ratio below 1 lets the value overshoot zero
 * slightly first.
 */
suspend fun animateDragToZero(drag: MutableState<Float>) {
    // animate drag to 0 with a soft snap
    animate(
        initialValue = drag.value,
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.55f,
            stiffness = 1500f
        )
    ) { v, _ -> drag.value = v }
}
