/*
 * Drives Bluetooth LE Wi-Fi setup of an ESP device and exposes its progress as one observable
 * phase. scanAndConnect registers this object for EventBus connection events, scans for devices
 * named with DEVICE_PREFIX, takes the first result that advertises a service UUID, and connects
 * using SECURITY_1 and the proof-of-possession. Connection events then move the phase to Ready or
 * Failed, and provision sends the credentials through the stored device and maps the SDK callbacks
 * to Success or Failed. Every phase change goes through set, which posts to the main looper, and
 * cleanup unregisters and drops the device.
 */
package au.com.valtetec.iqkradio.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Phone-driven Wi-Fi setup: the phone connects to the device over BLE via the
 * ESP provisioning SDK and hands it the Wi-Fi credentials.
 */
class EspProvisioner(private val context: Context) {

    /** Where the setup wizard currently is. */
    sealed class Phase {
        data object Idle : Phase()
        data object Scanning : Phase()
        data object Connecting : Phase()
        data object Ready : Phase()
        data object Provisioning : Phase()
        data object Success : Phase()
        data class Failed(val message: String) : Phase()
    }

    // Phase updates are posted to the main thread so the Compose state is only
    // written from there.
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set

    /**
     * Posting means phase keeps its old value until the main looper runs the post, so a read
     * straight after set, such as the check in onDeviceConnectionEvent, sees only the phases
     * already applied.
     */
    private fun set(p: Phase) {
        main.post { phase = p }
    }

    private val manager = ESPProvisionManager.getInstance(context)
    private var device: ESPDevice? = null
    /**
     * Keeps repeated scanAndConnect calls from registering with EventBus twice, and lets cleanup
     * unregister only when registration actually happened.
     */
    private var registered = false
    private val main = Handler(Looper.getMainLooper())

    /** Scan for the device and connect to it. */
    fun scanAndConnect() {
        set(Phase.Scanning)
        if (!registered) {
            EventBus.getDefault().register(this)
            registered = true
        }
        // Each scanAndConnect call gets its own flag, shared by that scan's callbacks; it makes
        // later peripherals be ignored and stops scanCompleted from reporting "not found" once one
        // was accepted.
        var found = false
        manager.searchBleEspDevices(
            DEVICE_PREFIX,
            object : BleScanListener {
                override fun scanStartFailed() {
                    set(Phase.Failed("Couldn't start Bluetooth scan. Is Bluetooth on?"))
                }

                override fun onPeripheralFound(bluetoothDevice: BluetoothDevice, scanResult: ScanResult) {
                    if (found) return
                    // A result with no advertised service UUID is skipped and the scan continues,
                    // because connectBLEDevice needs that UUID string.
                    val svcUuid = scanResult.scanRecord?.serviceUuids?.firstOrNull()?.toString()
                        ?: return
                    found = true
                    // The scan is stopped before connecting, and the phase moves to Connecting
                    // before the device is created.
                    manager.stopBleScan()
                    set(Phase.Connecting)
                    val espDevice = manager.createESPDevice(
                        ESPConstants.TransportType.TRANSPORT_BLE,
                        ESPConstants.SecurityType.SECURITY_1,
                    )
                    espDevice.proofOfPossession = PROOF_OF_POSSESSION
                    // Stored so that provision and cleanup can reach the device; the connect
                    // outcome is not returned here but arrives later as a DeviceConnectionEvent.
                    device = espDevice
                    espDevice.connectBLEDevice(bluetoothDevice, svcUuid)
                }

                override fun scanCompleted() {
                    // Fails only if no usable peripheral was accepted; otherwise the connection
                    // events decide the next phase.
                    if (!found) {
                        set(
                            Phase.Failed(
                                "No \u201c$DEVICE_PREFIX\u201d device found.\n\n" +
                                    "Make sure it's powered on and nearby. If you " +
                                    "already set it up through the device's own Wi-Fi " +
                                    "page, it's already online \u2014 no action needed."
                            )
                        )
                    }
                }

                override fun onFailure(e: Exception?) {
                    set(Phase.Failed(e?.message ?: "Bluetooth scan failed."))
                }
            },
        )
    }

    /**
     * EventBus calls this on the main thread, and only between registration in scanAndConnect and
     * cleanup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceConnectionEvent(event: DeviceConnectionEvent) {
        // Any event type other than 1, 2 or 3 leaves the phase unchanged.
        when (event.eventType.toInt()) {
            1 -> set(Phase.Ready)
            2 ->
                set(
                    Phase.Failed(
                        "Couldn't connect to the device. Check the proof-of-possession " +
                            "code and try again.",
                    )
                )
            3 ->
                // Don't clobber a successful or in-progress provisioning with "disconnected".
                if (phase !is Phase.Success && phase !is Phase.Provisioning) {
                    set(Phase.Failed("Device disconnected."))
                }
        }
    }

    /** Send the Wi-Fi credentials to the connected device. */
    fun provision(ssid: String, password: String) {
        // Without a device, meaning no peripheral was accepted yet or cleanup already ran,
        // provision fails at once and nothing is sent.
        val dev = device ?: run {
            set(Phase.Failed("Not connected to a device."))
            return
        }
        set(Phase.Provisioning)
        dev.provision(
            ssid,
            password,
            object : ProvisionListener {
                // These progress callbacks leave the phase at Provisioning until a success or
                // failure callback arrives.
                override fun wifiConfigSent() {}
                override fun wifiConfigApplied() {}
                override fun deviceProvisioningSuccess() = set(Phase.Success)
                override fun provisioningFailedFromDevice(reason: ESPConstants.ProvisionFailureReason?) {
                    // A null reason, or any reason other than these two, falls through to the
                    // generic message.
                    val msg = when (reason) {
                        ESPConstants.ProvisionFailureReason.AUTH_FAILED -> "Wrong Wi-Fi password."
                        ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND ->
                            "That Wi-Fi network wasn't found."
                        else -> "The device couldn't join the network."
                    }
                    set(Phase.Failed(msg))
                }
                override fun createSessionFailed(e: Exception?) =
                    set(Phase.Failed("Secure session failed."))

                override fun wifiConfigFailed(e: Exception?) =
                    set(Phase.Failed("Couldn't send Wi-Fi details."))

                override fun wifiConfigApplyFailed(e: Exception?) =
                    set(Phase.Failed("Device couldn't apply the Wi-Fi settings."))

                override fun onProvisioningFailed(e: Exception?) =
                    set(Phase.Failed(e?.message ?: "Provisioning failed."))
            },
        )
    }

    /**
     * Only the phase changes: the device stays connected and registration stays in place, so
     * provision can still use the stored device.
     */
    fun reset() = set(Phase.Idle)

    /** Disconnect BLE and stop listening for connection events. */
    fun cleanup() {
        if (registered) {
            EventBus.getDefault().unregister(this)
            registered = false
        }
        // An exception from disconnecting is ignored, so the device reference is still cleared.
        try {
            device?.disconnectDevice()
        } catch (_: Exception) {
        }
        device = null
    }

    companion object {
        const val PROOF_OF_POSSESSION = "YOUR_PROOF_OF_POSSESSION"
        const val DEVICE_PREFIX = "PROV_ValteTec"
    }
}
