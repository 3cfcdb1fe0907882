// Stand-in for the provisioning device itself (a device cannot be had here): what the stand-in ESPDevice talks to.
package com.espressif.provisioning

import java.util.concurrent.ConcurrentHashMap

/**
 * The device at the far end: the proof of possession it was given, the Wi-Fi networks in its reach
 * (ssid to password), filled by a test or run, and the network it joined.
 */
object StandInDevice {
    @Volatile var pop: String = "YOUR_PROOF_OF_POSSESSION"
    val networks: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile var joinedSsid: String? = null
}
