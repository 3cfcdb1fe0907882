/*
 * Exercises discovery and Wi-Fi setup of QK devices over Bluetooth LE under Robolectric, with the
 * radio service bound and the permissions panel dismissed for each test. advertise() switches
 * Bluetooth on and puts a device advertising the QK service into the shadow scanner's results,
 * which background scans, the in-app watcher and the provisioner then find. Each test follows one
 * path: a background scan's PendingIntent result raising a notification that opens setup, the
 * half-hour limit on that notification, the watcher's rescans and banner tied to the activity's
 * lifecycle, the wizard's success and wrong-password outcomes, and how EspProvisioner's phase
 * answers a disconnect.
 */
package au.com.valtetec.iqkradio.provisioning

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.ParcelUuid
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.AppHost.app
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.audio.RadioService
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.StandInDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Each test advances the main looper by hand through idleFor, so scan timeouts and provisioning
 * steps happen at set virtual seconds.
 */
@RunWith(AndroidJUnit4::class)
class DeviceSetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>
    /**
     * Fetched from the system service on each access.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        radio = AppHost.bindRadioService()
        // The user has closed the permissions panel for good; it would cover the screens below.
        app.getSharedPreferences("qk", 0).edit().putBoolean("perm_dontremind", true).commit()
        // StandInDevice accepts network Home with password pw; the wizard test expects any other
        // password to be reported as wrong.
        StandInDevice.networks["Home"] = "pw"
    }

    @After fun tearDown() { radio.destroy() }

    /** Bluetooth on, and a device in range advertising as PROV_ValteTec… with the QK service. */
    private fun advertise(): ScanResult {
        val name = "PROV_ValteTec_01"
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // The 128-bit service UUID is written little-endian, low half first, the byte order
        // advertising data carries it in.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(QK_SERVICE.leastSignificantBits).putLong(QK_SERVICE.mostSignificantBits).array()
        // Each advertising entry starts with a length counting its type byte plus data: the
        // 16-character name gives 17, and the 16-byte UUID also 17.
        val record = ScanRecord.parseFromBytes(
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() + byteArrayOf(17, 0x07) + uuid)
        // Registered with the shadow scanner so any scan started afterwards receives it, at RSSI
        // -50.
        return ScanResult(adapter.getRemoteDevice("24:0A:C4:00:00:01"), record, -50, 0L)
            .also { shadowOf(adapter.bluetoothLeScanner).addScanResult(it) }
    }

    /**
     * Runs main-looper tasks while moving the virtual clock forward, firing delayed work such as
     * scan timeouts.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun backgroundScanResultNotifiesAndTheNotificationOpensSetup() {
        val result = advertise()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Starts exactly one PendingIntent-based scan, filtered on the QK service UUID in
        // low-power mode.
        BleBackgroundScanner.start(app)
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(ParcelUuid(QK_SERVICE), scan.scanFilters().single().serviceUuid)
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)

        // Acts as the system delivering a batch result: the scan's own PendingIntent is sent with
        // the result list extra.
        scan.pendingIntent()!!.send(app, 0,
            Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        shadowOf(Looper.getMainLooper()).idle()
        // The device-found notification is posted under id 93000 on the qk_device_found channel.
        val n = shadowOf(nm).getNotification(93000)
        assertEquals("qk_device_found", n.channelId)
        assertEquals("QK Radio device found", n.extras.getString(Notification.EXTRA_TITLE))

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)  // keeps the watcher's scan out of this test
        // Opens MainActivity with the intent a tap on the notification would send.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent).use {
            compose.onNodeWithText("Add QK Radio Device").assertExists()
        }
    }

    @Test
    fun deviceFoundNotificationAtMostOncePerHalfHour() {
        val receiver = BleScanReceiver()
        fun deliver(): Boolean {
            // Clears earlier notifications first so the lookup below sees only this delivery's.
            nm.cancelAll()
            receiver.onReceive(app, Intent("qk.ble.found"))
            return shadowOf(nm).getNotification(93000) != null
        }
        // Backdates the stored time of the last notification in the qk preferences.
        fun shownMinutesAgo(minutes: Long) = app.getSharedPreferences("qk", 0).edit()
            .putLong("dev_found_notif", System.currentTimeMillis() - minutes * 60_000).commit()
        assertEquals(true, deliver())
        assertEquals(false, deliver())
        shownMinutesAgo(29)
        assertEquals(false, deliver())
        shownMinutesAgo(31)
        // The limit is measured from the stored time: 29 minutes back still suppresses, 31 minutes
        // back allows a new notification.
        assertEquals(true, deliver())
    }

    @Test
    fun watcherRescansUntilADeviceShowsThenBannerOpensSetupOrSnoozes() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)  // started on resume
            advertise()
            idleFor(5)  // the scan ends without the device
            compose.onNodeWithText("QK Radio device found").assertDoesNotExist()
            idleFor(10)  // the rescan finds it
            // The banner's Set up button opens the setup screen.
            compose.onNodeWithText("Set up").performClick()
            compose.onNodeWithText("Add QK Radio Device").assertExists()
            compose.onNodeWithText("Close").performClick()

            scenario.moveToState(Lifecycle.State.STARTED)  // paused: no more scans
            idleFor(30)
            compose.onNodeWithText("QK Radio device found").assertDoesNotExist()
            scenario.moveToState(Lifecycle.State.RESUMED)  // resumed: found at once
            // The banner, shown again at once on resume, is dismissed; after a further minute of
            // rescans it does not return.
            compose.onNodeWithContentDescription("Dismiss").performClick()
            idleFor(60)
            compose.onNodeWithText("QK Radio device found").assertDoesNotExist()
        }
    }

    @Test @Config(qualifiers = "w411dp-h891dp")  // a phone's screen: on the default small one the dock covers the form
    fun wizardConnectsTheDeviceToWifiOrReportsAWrongPassword() {
        ActivityScenario.launch(MainActivity::class.java).use {
            advertise()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
            compose.onNodeWithText(app.getString(R.string.tab_about)).performClick()
            // Runs the wizard twice: pw succeeds and ends with Done, nope fails and ends with Try
            // Again, which returns the wizard to its first step.
            for ((password, outcome) in listOf("pw" to "Device connected to Wi-Fi!", "nope" to "Wrong Wi-Fi password.")) {
                compose.onNodeWithText("Sydney, Australia", substring = true).performScrollTo()  // the row clear of the dock
                compose.onNodeWithText("Set up device Wi-Fi").performClick()
                compose.onNodeWithText("Scan & Connect").performClick()
                idleFor(1)
                // The SSID comes from the shadow Wi-Fi info set above.
                compose.onNodeWithText("Home").assertExists()  // the phone's Wi-Fi, pre-filled
                compose.onNodeWithText("Wi-Fi password").performTextInput(password)
                compose.onNodeWithText("Send to Device").performClick()
                idleFor(1)
                compose.onNodeWithText(outcome).assertExists()
                compose.onNodeWithText(if (password == "pw") "Done" else "Try Again").performClick()
            }
            compose.onNodeWithText("Scan & Connect").assertExists()
        }
    }

    @Test
    fun aDisconnectFailsAReadySessionButNotASuccess() {
        advertise()
        val provisioner = EspProvisioner(app)
        // Posts a connection event on the default EventBus and lets the main looper deliver it.
        fun disconnect() { EventBus.getDefault().post(DeviceConnectionEvent(3)); idleFor(1) }
        // Finds the advertised device and connects through one second of looper time.
        provisioner.scanAndConnect()
        idleFor(1)
        assertEquals(EspProvisioner.Phase.Ready, provisioner.phase)
        disconnect()
        // A disconnect while Ready fails the session with this message.
        assertEquals(EspProvisioner.Phase.Failed("Device disconnected."), provisioner.phase)
        // reset() is called before a fresh provision call.
        provisioner.reset()
        provisioner.provision("Home", "pw")
        idleFor(1)
        disconnect()
        // Once provisioning has succeeded, a later disconnect leaves Success in place.
        assertEquals(EspProvisioner.Phase.Success, provisioner.phase)
        // Releases the provisioner at the end of the test.
        provisioner.cleanup()
    }
}
