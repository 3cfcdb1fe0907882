// Stand-in for the ESP provisioning SDK's ESPDevice (no registry here serves the SDK); only the members the app calls.
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.listeners.ProvisionListener
import org.greenrobot.eventbus.EventBus

/** The phone's end of a session with [StandInDevice]; replies arrive later on the main looper, as a device's would. */
class ESPDevice internal constructor(
    val transportType: ESPConstants.TransportType,
    val securityType: ESPConstants.SecurityType,
) {
    var proofOfPossession: String? = null
    private var connected = false
    private val main = Handler(Looper.getMainLooper())

    /** The device opens the secure session only for its own proof of possession. */
    fun connectBLEDevice(bluetoothDevice: BluetoothDevice, primaryServiceUuid: String) {
        main.post {
            connected = proofOfPossession == StandInDevice.pop
            event(if (connected) 1 else 2)
        }
    }

    fun provision(ssid: String, passphrase: String, provisionListener: ProvisionListener) {
        main.post {
            if (!connected) {
                provisionListener.createSessionFailed(Exception("No secure session with the device."))
                return@post
            }
            if (ssid.isEmpty()) {
                provisionListener.wifiConfigFailed(Exception("The device refused an empty SSID."))
                return@post
            }
            provisionListener.wifiConfigSent()
            provisionListener.wifiConfigApplied()
            // The device's status reply comes later; it may have dropped off meanwhile.
            main.post {
                val password = StandInDevice.networks[ssid]
                when {
                    !connected -> provisionListener.provisioningFailedFromDevice(
                        ESPConstants.ProvisionFailureReason.DEVICE_DISCONNECTED,
                    )
                    password == null -> provisionListener.provisioningFailedFromDevice(
                        ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND,
                    )
                    password != passphrase -> provisionListener.provisioningFailedFromDevice(
                        ESPConstants.ProvisionFailureReason.AUTH_FAILED,
                    )
                    else -> {
                        StandInDevice.joinedSsid = ssid
                        provisionListener.deviceProvisioningSuccess()
                    }
                }
            }
        }
    }

    fun disconnectDevice() {
        if (!connected) return
        connected = false
        main.post { event(3) }
    }

    private fun event(type: Int) = EventBus.getDefault().post(DeviceConnectionEvent(type.toShort()))
}
