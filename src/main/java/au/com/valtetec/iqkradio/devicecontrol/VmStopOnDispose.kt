package au.com.valtetec.iqkradio.devicecontrol

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect, so leaving composition stops the view model.
 */
class VmStopOnDispose(private val vm: DeviceControlVM) :
    DisposableEffectResult {
    override fun dispose() = vm.stop()
}
