// Stand-in for the ESP provisioning SDK's scan listener (no registry here serves the SDK); only what the app overrides.
package com.espressif.provisioning.listeners

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

interface BleScanListener {
    fun scanStartFailed()
    fun onPeripheralFound(bluetoothDevice: BluetoothDevice, scanResult: ScanResult)
    fun scanCompleted()
    fun onFailure(e: Exception?)
}
