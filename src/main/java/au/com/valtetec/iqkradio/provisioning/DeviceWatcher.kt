package au.com.valtetec.iqkradio.provisioning

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.listeners.BleScanListener

/**
 * Foreground discovery: repeatedly runs the ESP provisioning SDK's BLE scan
 * for devices named with the "PROV_ValteTec" prefix and sets [found] once one
 * appears. A new scan is scheduled 10 s after each one ends without a match.
 */
object DeviceWatcher {
    var found by mutableStateOf(false)
        private set
    // Set by requestOpenSetup() and cleared only by clearOpenSetup().
    var openSetupRequested by mutableStateOf(false)
        private set
    fun requestOpenSetup() { openSetupRequested = true }
    fun clearOpenSetup() { openSetupRequested = false }
    fun consumed() { found = false }
    private var running = false
    private var snoozed = false
    internal var scanning = false
    private val main = Handler(Looper.getMainLooper())

    fun start(context: Context) {
        // Nothing here clears snoozed, so after snooze() this returns early for the rest of the
        // process.
        if (running || snoozed) return
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            // Below API 31, BLE scan results need fine location.
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return
        running = true
        scan(context.applicationContext)
    }

    /**
     * An in-flight scan keeps going, but when it ends next() sees running is false and schedules
     * nothing.
     */
    fun stop() { running = false }

    private fun scan(ctx: Context) {
        // Allows only one scan at a time. Once found is set, no further scan is scheduled.
        if (!running || found || snoozed || scanning) return
        scanning = true
        val prov = ESPProvisionManager.getInstance(ctx)
        prov.searchBleEspDevices("PROV_ValteTec", object : BleScanListener {
            override fun scanStartFailed() { scanning = false; next(ctx) }
            override fun onPeripheralFound(bluetoothDevice: BluetoothDevice, scanResult: ScanResult) {
                // The first match is enough, so the scan stops at once.
                prov.stopBleScan()
                scanning = false
                // Update the Compose state on the main thread.
                main.post { found = true }
            }
            override fun scanCompleted() { scanning = false; next(ctx) }
            override fun onFailure(e: Exception?) { scanning = false; next(ctx) }
        })
    }

    private fun next(ctx: Context) {
        // The 10 s gap starts after each scan ends, so it adds to the scan's own length.
        if (running && !found && !snoozed) main.postDelayed({ scan(ctx) }, 10_000L)
    }

    /**
     * Any delayed scan already posted returns early because snoozed is set.
     */
    fun snooze() { found = false; snoozed = true; running = false }
}
