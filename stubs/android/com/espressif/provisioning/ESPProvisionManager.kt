// Stand-in for the ESP provisioning SDK's ESPProvisionManager (no registry here serves the SDK); only the members the app calls.
package com.espressif.provisioning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.listeners.BleScanListener

/** Scans with Android's BLE scanner for devices whose advertised name starts with a prefix. */
class ESPProvisionManager private constructor() {
    private lateinit var context: Context
    private val main = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null
    private var listener: BleScanListener? = null
    private val timeout = Runnable { stopBleScan() }

    @SuppressLint("MissingPermission")
    fun searchBleEspDevices(prefix: String, listener: BleScanListener) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            listener.scanStartFailed()
            return
        }
        stopBleScan()
        val seen = HashSet<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (this@ESPProvisionManager.callback !== this) return
                val name = result.scanRecord?.deviceName ?: runCatching { result.device.name }.getOrNull()
                if (name?.startsWith(prefix) == true && seen.add(result.device.address)) {
                    listener.onPeripheralFound(result.device, result)
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { onScanResult(0, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                end()?.onFailure(Exception("Bluetooth scan failed (error $errorCode)."))
            }
        }
        // Set before starting: results can arrive, and stopBleScan be called, inside startScan.
        this.scanner = scanner
        this.callback = callback
        this.listener = listener
        main.postDelayed(timeout, SCAN_MILLIS)
        try {
            scanner.startScan(callback)
        } catch (_: SecurityException) {
            end()
            listener.scanStartFailed()
        }
    }

    /** Ends the running scan; its listener then gets scanCompleted. */
    fun stopBleScan() {
        end()?.let { l -> main.post { l.scanCompleted() } }
    }

    fun createESPDevice(
        transportType: ESPConstants.TransportType,
        securityType: ESPConstants.SecurityType,
    ) = ESPDevice(transportType, securityType)

    /** Stops the running scan, if any, and returns its listener. */
    @SuppressLint("MissingPermission")
    private fun end(): BleScanListener? {
        val l = listener ?: return null
        main.removeCallbacks(timeout)
        callback?.let { cb -> runCatching { scanner?.stopScan(cb) } }
        scanner = null
        callback = null
        listener = null
        return l
    }

    companion object {
        private const val SCAN_MILLIS = 5_000L
        private val instance = ESPProvisionManager()

        fun getInstance(context: Context): ESPProvisionManager =
            instance.also { it.context = context.applicationContext }
    }
}
