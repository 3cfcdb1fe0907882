// Stand-in for the ESP provisioning SDK's provisioning listener (no registry here serves the SDK); only what the app overrides.
package com.espressif.provisioning.listeners

import com.espressif.provisioning.ESPConstants

interface ProvisionListener {
    fun createSessionFailed(e: Exception?)
    fun wifiConfigSent()
    fun wifiConfigFailed(e: Exception?)
    fun wifiConfigApplied()
    fun wifiConfigApplyFailed(e: Exception?)
    fun provisioningFailedFromDevice(reason: ESPConstants.ProvisionFailureReason?)
    fun deviceProvisioningSuccess()
    fun onProvisioningFailed(e: Exception?)
}
