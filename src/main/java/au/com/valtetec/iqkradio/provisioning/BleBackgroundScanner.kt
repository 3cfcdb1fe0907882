/*
 * Runs a low-power BLE scan that the system holds and whose matches arrive as broadcasts to
 * BleScanReceiver. start and stop each rebuild the same PendingIntent, and both return quietly
 * when Bluetooth or its LE scanner is missing.
 */
package au.com.valtetec.iqkradio.provisioning

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

/**
 * Background BLE discovery via a low-power PendingIntent scan filtered on the
 * QK service UUID. Matching results are delivered to [BleScanReceiver].
 */
object BleBackgroundScanner {

    private fun scanPendingIntent(context: Context): PendingIntent {
        val i = Intent(context, BleScanReceiver::class.java).setAction("qk.ble.found")
        // From Android 12 on, a mutability flag is required, and it must be mutable because the
        // system adds the scan results to the intent as extras.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        })
        return PendingIntent.getBroadcast(context, REQ_SCAN, i, flags)
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // Below Android 12, BLUETOOTH_SCAN does not exist, so the check counts as passed.
        val hasScan = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        if (!hasScan) return
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val adapter: BluetoothAdapter? = mgr.adapter
        val scanner = adapter?.bluetoothLeScanner ?: return
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(QK_SERVICE)).build(),
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()
        try {
            // Any failure, such as a SecurityException, is swallowed, so callers get no sign that
            // the scan did not start.
            scanner.startScan(filters, settings, scanPendingIntent(context.applicationContext))
        } catch (_: Exception) {
            // Scan could not be started; ignore.
        }
    }

    @SuppressLint("MissingPermission")
    fun stop(context: Context) {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val scanner = mgr.adapter?.bluetoothLeScanner ?: return
        try {
            // The scan is found by PendingIntent equality, so changing the action, receiver or
            // REQ_SCAN in scanPendingIntent would leave a running scan that this call cannot stop.
            scanner.stopScan(scanPendingIntent(context.applicationContext))
        } catch (_: Exception) {}
    }
}
