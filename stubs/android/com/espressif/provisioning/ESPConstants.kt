// Stand-in for the ESP provisioning SDK's constants (no registry here serves the SDK); only what the app uses.
package com.espressif.provisioning

object ESPConstants {
    enum class TransportType { TRANSPORT_BLE }

    enum class SecurityType { SECURITY_1 }

    /** Why the device reports it could not join the network. */
    enum class ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND, DEVICE_DISCONNECTED }
}
