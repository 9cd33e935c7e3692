/*
 * Robolectric harness for the tunnel service, shared with its tests, plus a manual run.
 * createTunnel registers a receiver for state and Pong broadcasts and fixes the consent answer
 * before onCreate. connect sends a properties file as typed extras and waits for the connect
 * thread, and broadcast sends a command action. Both connect and broadcast drain the main looper
 * so queued broadcasts reach the receiver before they return.
 */
package co.selrirex.hammer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import common.ConnectionState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Properties

// The start: does the app's part. It reads the start extras from the properties file named by
// -Dstart=FILE, gives the VPN consent, starts VpnTunnelService and prints what comes back.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without -Dstart the property is null and extras fails before the service gets an intent.
        val service = createTunnel(consent = true) { println("broadcast: $it") }.connect(extras(System.getProperty("start")))
        val binder = service.onBind(Intent("hammer.VpnService.Start")) as VpnTunnelService.LocalBinder
        println("status: ${binder.getService().buildStatus()}")
        println(File(service.filesDir, "config.json").readText())
        println("send: Ping")
        broadcast("Ping")
        println("send: StopConnection")
        broadcast("StopConnection")
    }
}

fun extras(path: String) = Properties().apply { File(path).reader().use { load(it) } }

// Hands each state broadcast and Pong on by its last word, e.g. "Connected".
fun createTunnel(consent: Boolean, onBroadcast: (String) -> Unit): ServiceController<VpnTunnelService> {
    val app = RuntimeEnvironment.getApplication()
    val filter = IntentFilter("hammer.intent.action.VpnService.Pong")
    // One action per ConnectionState value, so a new state is heard without changing this.
    ConnectionState.values().forEach { filter.addAction("hammer.intent.state.VpnService.$it") }
    app.registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onBroadcast(intent.action!!.substringAfterLast('.'))
    }, filter)
    // A null prepare result means consent is already given; an Intent means it is not, and the
    // shadow builder's establish then returns null.
    ShadowVpnService.setPrepareResult(if (consent) null else Intent())
    // Like a device, throw when a network callback that was never registered is unregistered.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setStrictUnregistration(true)
    return Robolectric.buildService(VpnTunnelService::class.java).create()
}

fun ServiceController<VpnTunnelService>.connect(extras: Properties): VpnTunnelService {
    val intent = Intent(RuntimeEnvironment.getApplication(), VpnTunnelService::class.java)
    for (key in extras.stringPropertyNames()) {
        val value = extras.getProperty(key)
        when (key) {
            "nodePort" -> intent.putExtra(key, value.toInt())
            "useSmartRouting", "isPrimaryDNSOverVPN", "isSecondaryDNSOverVPN" -> intent.putExtra(key, value.toBoolean())
            "allowApps", "disallowApps" -> intent.putExtra(key, value.split(",").toTypedArray())
            else -> intent.putExtra(key, value)
        }
    }
    val service = withIntent(intent).startCommand(0, 1).get()
    // Reads the private connectJob Thread by reflection and joins it, so renaming that field
    // breaks every test.
    ReflectionHelpers.getField<Thread>(service, "connectJob").join()
    // Delivers broadcasts the connect thread posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    return service
}

fun broadcast(command: String) {
    RuntimeEnvironment.getApplication().sendBroadcast(Intent("hammer.intent.action.VpnService.$command"))
    shadowOf(Looper.getMainLooper()).idle()
}
