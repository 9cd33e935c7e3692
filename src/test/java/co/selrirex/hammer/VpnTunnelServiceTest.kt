/*
 * Robolectric tests of the tunnel service. Each test starts it from the example properties with
 * per-test overrides, then checks the order of broadcast state names, the service status, the
 * foreground and stop flags, the running flag of the Leaf stub and the config.json that was
 * written. The Leaf and builder stubs make a bad config, a missing database or refused consent
 * show up as the Error path.
 */
package co.selrirex.hammer

import android.content.Intent
import android.os.Looper
import common.ConnectionState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnTunnelServiceTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * module root.
     */
    private val example = "src/test/java/co/selrirex/hammer/start.properties"
    /**
     * Broadcast names in arrival order; JUnit makes a new instance per test, so it starts empty.
     */
    private val seen = mutableListOf<String>()

    /**
     * Each pair overrides one example property before connecting; consent false makes
     * VpnService.prepare return an Intent.
     */
    private fun connect(vararg changes: Pair<String, String>, consent: Boolean = true): VpnTunnelService {
        val extras = extras(example)
        changes.forEach { (key, value) -> extras.setProperty(key, value) }
        return createTunnel(consent) { seen += it }.connect(extras)
    }

    private fun config(service: VpnTunnelService) = JSONObject(File(service.filesDir, "config.json").readText())

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.outbound(tag: String) = getJSONArray("outbounds").objects().single { it.getString("tag") == tag }

    /**
     * The list must match exactly, so an extra or missing broadcast fails, and the service must
     * have left foreground and stopped itself.
     */
    private fun assertStopped(service: VpnTunnelService, vararg states: String) {
        assertEquals(states.toList(), seen)
        assertEquals(ConnectionState.Disconnected, service.buildStatus().state)
        assertNull(service.buildStatus().connectTimeMillis)
        assertFalse(Leaf.running)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectsOverWss() {
        val service = connect()
        assertEquals(listOf("Connecting", "Connected"), seen)
        assertEquals(ConnectionState.Connected, service.buildStatus().state)
        assertNotNull(service.buildStatus().connectTimeMillis)
        val config = config(service)
        val tun = config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings")
        // Above 2, so not stdin, stdout or stderr: the shadow builder opened a real descriptor.
        assertTrue(tun.getInt("fd") > 2)
        assertEquals("tcp_fallback", tun.getString("dnsMode"))
        // With WSS the stream chain is TLS, then WebSocket, then SOCKS, in that order.
        assertEquals("""["tls_out","ws_out","socks_out"]""", config.outbound("ws_socks_out").getJSONObject("settings").getJSONArray("actors").toString())
        assertEquals("/ws", config.outbound("ws_out").getJSONObject("settings").getString("path"))
        val socks = config.outbound("socks_out").getJSONObject("settings")
        assertEquals("localhost", socks.getString("address"))
        assertEquals(443, socks.getInt("port"))
        // The example account yields a trial prefix; PAID leaves it empty, as paidAccountUserName
        // checks.
        assertEquals("trial:1001", socks.getString("username"))
        assertEquals("example-token", socks.getString("password"))
        assertTrue(Leaf.running)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun connectsOverWsWithoutTls() {
        val config = config(connect("nodeTransport" to "WS"))
        assertEquals("""["ws_out","socks_out"]""", config.outbound("ws_socks_out").getJSONObject("settings").getJSONArray("actors").toString())
        assertTrue(config.getJSONArray("outbounds").objects().none { it.getString("tag") == "tls_out" })
    }

    @Test
    fun smartRoutingSendsCnToDirect() {
        val service = connect("useSmartRouting" to "true")
        val database = File(service.filesDir, "geo.mmdb")
        // The copied database must have the asset's length, so a partial copy fails.
        assertEquals(service.assets.open("geo.mmdb").use { it.readBytes().size }.toLong(), database.length())
        val rule = config(service).getJSONArray("rules").objects().last()
        // The replace undoes slash escaping in the JSON text; the rule's form is mmdb:PATH:CN.
        assertEquals("""["mmdb:${database.absolutePath}:CN"]""", rule.getJSONArray("external").toString().replace("\\/", "/"))
        assertEquals("direct_out", rule.getString("target"))

        // A second service in the same test; its receiver adds to seen, which is not checked here.
        val off = config(connect("useSmartRouting" to "false")).getJSONArray("rules").objects()
        assertTrue(off.none { it.has("external") })
    }

    @Test
    fun dnsSettingsTakeEffect() {
        val config = config(connect("dnsMode" to "TCP_Override", "isPrimaryDNSOverVPN" to "false"))
        assertEquals("tcp_override", config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").getString("dnsMode"))
        val rules = config.getJSONArray("rules").objects()
        // optString on an array gives its JSON text, so each rule is picked by its single address.
        assertEquals("direct_out", rules.single { it.optString("ip") == """["1.1.1.1"]""" }.getString("target"))
        assertEquals("ws_socks_out", rules.single { it.optString("ip") == """["8.8.8.8"]""" }.getString("target"))
    }

    @Test
    fun paidAccountUserName() {
        val config = config(connect("accountType" to "PAID"))
        assertEquals(":1001", config.outbound("socks_out").getJSONObject("settings").getString("username"))
    }

    @Test
    fun stopConnectionDisconnects() {
        val service = connect()
        broadcast("StopConnection")
        assertStopped(service, "Connecting", "Connected", "Disconnecting", "Disconnected")
    }

    @Test
    fun pingIsAnsweredOnlyWhileConnected() {
        val controller = createTunnel(consent = true) { seen += it }
        // Sent before connecting, this Ping gets no Pong, so only one Pong appears.
        broadcast("Ping")
        controller.connect(extras(example))
        broadcast("Ping")
        assertEquals(listOf("Connecting", "Connected", "Pong"), seen)
    }

    @Test
    fun boundServiceReportsStatus() {
        val service = connect()
        // Any other action must not yield a LocalBinder.
        assertFalse(service.onBind(Intent("other")) is VpnTunnelService.LocalBinder)
        val status = (service.onBind(Intent("hammer.VpnService.Start")) as VpnTunnelService.LocalBinder).getService().buildStatus()
        assertEquals(ConnectionState.Connected, status.state)
        assertNotNull(status.connectTimeMillis)
    }

    @Test
    fun revokeStopsTheTunnel() {
        val service = connect()
        service.onRevoke()
        // Drains the main looper so broadcasts after onRevoke reach seen before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertStopped(service, "Connecting", "Connected", "Disconnecting", "Disconnected")
    }

    @Test
    fun withoutConsentTheEngineNeverStarts() {
        val service = connect(consent = false)
        assertStopped(service, "Connecting", "Error", "Disconnecting", "Disconnected")
        // Refused consent fails before config.json is written.
        assertFalse(File(service.filesDir, "config.json").exists())
    }

    @Test
    fun refusedConfigStopsTheTunnel() {
        // A quote in the path yields a config.json the engine refuses, so unlike refused consent
        // the file remains.
        val service = connect("nodePath" to "/\"broken")
        assertStopped(service, "Connecting", "Error", "Disconnecting", "Disconnected")
        assertTrue(File(service.filesDir, "config.json").exists())
    }

    @Test
    fun unknownNodeHostStopsTheTunnel() {
        // Names under .invalid never resolve, so the failure comes before any config.json is
        // written.
        val service = connect("nodeHost" to "node.invalid")
        assertStopped(service, "Connecting", "Error", "Disconnecting", "Disconnected")
        assertFalse(File(service.filesDir, "config.json").exists())
    }

    @Test
    fun disallowedAppsSkipBlankAndUnknown() {
        // A blank entry and an uninstalled package, which the shadow builder rejects; reaching
        // Connected shows both were skipped.
        connect("disallowApps" to " ,com.example.missing")
        assertEquals(listOf("Connecting", "Connected"), seen)
    }
}
