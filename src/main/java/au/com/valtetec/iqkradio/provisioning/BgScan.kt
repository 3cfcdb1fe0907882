package au.com.valtetec.iqkradio.provisioning

import java.util.UUID

// Service UUID the background BLE scan filters on.
internal val QK_SERVICE: UUID = UUID.fromString("021a9004-0382-4aea-bff4-6b3f1c5adfb4")

/**
 * The channel id, notification id and request codes that BleScanReceiver and BleBackgroundScanner
 * use.
 */
internal const val CHANNEL = "qk_device_found"
internal const val NOTIF_ID = 93000
internal const val REQ_SCAN = 77
internal const val REQ_OPEN = 78
