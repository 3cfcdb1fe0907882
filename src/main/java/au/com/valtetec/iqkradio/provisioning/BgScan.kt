package au.com.valtetec.iqkradio.provisioning

import java.util.UUID

// Service UUID the background BLE scan filters on.
internal val QK_SERVICE: UUID = UUID.fromString("021a9004-0382-4aea-bff4-6b3f1c5adfb4")

/**
 * These match the literal channel id, notification id and request codes used in BleScanReceiver
 * and BleBackgroundScanner.
 */
private const val CHANNEL = "qk_device_found"
private const val NOTIF_ID = 93000
private const val REQ_SCAN = 77
private const val REQ_OPEN = 78
