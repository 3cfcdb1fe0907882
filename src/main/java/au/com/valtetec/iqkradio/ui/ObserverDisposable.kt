package au.com.valtetec.iqkradio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Lets a DisposableEffect remove the observer when the effect leaves composition.
 */
class ObserverDisposable(
    private val hintLifecycle: Lifecycle,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        hintLifecycle.removeObserver(obs)
    }
}
