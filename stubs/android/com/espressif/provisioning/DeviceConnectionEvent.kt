// Stand-in for the ESP provisioning SDK's connection event (no registry here serves the SDK); only what the app uses.
package com.espressif.provisioning

/** Posted on EventBus: 1 connected, 2 connection failed, 3 disconnected. */
class DeviceConnectionEvent(val eventType: Short)
