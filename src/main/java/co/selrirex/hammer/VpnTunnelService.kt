/*
 * Runs the VPN. onStartCommand reads node, account, DNS and app-exclusion settings from the start
 * intent. A worker thread then builds the tun interface, fills one of two JSON config templates
 * with those settings and the tun descriptor, writes the result to config.json and passes its path
 * to Leaf.startTun2Proxy. Progress is kept in state, connectTimeMillis and running, and is
 * announced as hammer.intent.state.* broadcasts; bound clients read it through LocalBinder and
 * buildStatus. stopTunnel is the teardown path shared by the StopConnection broadcast, onRevoke
 * and each handled failure in the worker.
 */
package co.selrirex.hammer

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.content.ContextCompat
import common.AccountType
import common.ConnectionState
import common.ConnectionStats
import common.DnsMode
import common.Hub
import common.NodeTransport
import common.Notifier
import common.ProxyProtocol
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Calendar
import kotlin.concurrent.thread

class VpnTunnelService : VpnService() {
    /**
     * Device-wide byte totals taken when connecting, so buildStatus reports all device traffic
     * since then, not only tunnel traffic: a start total of 1,000,000 and a current total of
     * 1,250,000 give 250,000.
     */
    private var rxBytesAtStart: Long = 0
    private var txBytesAtStart: Long = 0
    private var notifier: Notifier? = null
    private var tunFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Volatile because the worker thread writes it and commandReceiver reads it on the main
     * thread. It becomes true only after Connected is broadcast, so StopConnection and Ping are
     * ignored while connecting.
     */
    @Volatile private var running = false
    private var connectJob: Thread? = null
    @TargetApi(Build.VERSION_CODES.P) private var underlyingNetwork: Network? = null
    /**
     * Lets stopTunnel unregister the callback only if the worker registered it, because
     * unregistering a callback that is not registered throws IllegalArgumentException.
     */
    @Volatile private var networkCallbackRegistered = false
    /**
     * Assigned in onStartCommand; reading any lateinit field before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var nodeId: String
    lateinit private var nodeIdName: String
    lateinit private var nodeType: String
    private var nodeTransport = NodeTransport.WSS
    private var nodeProtocol = ProxyProtocol.SOCKS5
    private var nodePort: Int = 443
    lateinit private var nodeHost: String
    lateinit private var nodePath: String
    lateinit private var accountId: String
    private var accountType = AccountType.FREE
    lateinit private var proxyToken: String
    private var useSmartRouting: Boolean = true
    private var dnsMode = DnsMode.TCP_Fallback
    /**
     * Overwritten with the start intent's primaryDNS extra, which may be null; the worker
     * dereferences it with !!, so a start intent must carry both DNS extras.
     */
    private var primaryDns: String? = ""
    private var primaryDnsOverVpn: Boolean = true
    private var secondaryDns: String? = ""
    private var secondaryDnsOverVpn: Boolean = true
    private var allowApps: Array<String> = arrayOf()
    /**
     * Packages kept out of the tunnel in addition to this app's own package; the list is reset on
     * every start.
     */
    private var disallowApps: Array<String> = arrayOf()
    /**
     * Handed to Leaf.init in onCreate and set to null in onDestroy.
     */
    private var callback: VpnServiceCallback? = VpnServiceCallback(this)

    companion object {
        // Asks only for networks that have internet access and are not VPNs, so the callback never
        // reports this service's own tunnel as the underlying network.
        @TargetApi(Build.VERSION_CODES.P)
        private val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

    }

    /**
     * Called at the end of a successful connect; on Android O and later the channel is created
     * before the Notifier.
     */
    private fun initNotifier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        notifier = Notifier(this, "")
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Uses Hub.appContext() instead of the service as the context; the !! asserts the
        // NotificationManager lookup succeeded.
        val service = ContextCompat.getSystemService(
            Hub.appContext(),
            NotificationManager::class.java
        )!!
        service.createNotificationChannel(
            NotificationChannel(
                "",
                "",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * Resolved once, on first use, which may happen on the worker thread or in stopTunnel.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Passing null to setUnderlyingNetworks lets the system route the VPN over its default
     * network. The recorded value follows what was last sent to the system.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private fun setUnderlyingNetwork(network: Network?) {
        setUnderlyingNetworks(if (network == null) null else arrayOf(network))
        underlyingNetwork = network
    }

    /**
     * onAvailable and onCapabilitiesChanged both point the VPN at the reported network, and onLost
     * clears it, so the underlying network follows the current non-VPN internet network.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setUnderlyingNetwork(network)
        }

        override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
        ) {
            setUnderlyingNetwork(network)
        }

        override fun onLost(network: Network) {
            setUnderlyingNetwork(null)
        }
    }

    /**
     * Both actions are registered in onCreate. Exceptions thrown by stopTunnel are swallowed. Ping
     * is answered with Pong only when running is true, so a missing reply means the tunnel is not
     * connected.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "hammer.intent.action.VpnService.StopConnection" -> {
                    if (running) {
                        try {
                            stopTunnel()
                        } catch (e: Exception) {
                        }
                    }
                }

                "hammer.intent.action.VpnService.Ping" -> {
                    if (running)
                        sendBroadcast(Intent("hammer.intent.action.VpnService.Pong"))
                }
            }
        }
    }

    /**
     * The steps run in this order: Disconnecting is set and broadcast, Leaf is stopped, the tun
     * descriptor is closed and cleared, and then state becomes Disconnected. After that the
     * network callback is unregistered if the flag says so, Disconnected is broadcast, and the
     * foreground notification is removed before stopSelf. The worker thread also calls this on
     * failure, so it runs on either thread.
     */
    private fun stopTunnel() {
        state = ConnectionState.Disconnecting
        sendBroadcast(Intent("hammer.intent.state.VpnService.Disconnecting"))

        Leaf.stopTun2Proxy()

        tunFileDescriptor?.close()
        tunFileDescriptor = null
        running = false
        connectTimeMillis = null

        state = ConnectionState.Disconnected

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }

        sendBroadcast(Intent("hammer.intent.state.VpnService.Disconnected"))

        stopForeground(true)
        stopSelf()
    }

    // status
    var state: ConnectionState = ConnectionState.Disconnected
    /**
     * Null unless connected; set to wall-clock milliseconds when Connected is reached.
     */
    private var connectTimeMillis: Long? = null

    /**
     * Builds a fresh snapshot on every call. The traffic counts are current device totals minus
     * the baselines captured when connecting.
     */
    fun buildStatus(): ConnectionStats {
        val status = ConnectionStats()
        status.state = state
        status.connectTimeMillis = connectTimeMillis
        status.rxBytes = TrafficStats.getTotalRxBytes() - rxBytesAtStart
        status.txBytes = TrafficStats.getTotalTxBytes() - txBytesAtStart
        return status
    }

    // service bind
    inner class LocalBinder : Binder() {
        /**
         * Returns the outer service so that bound clients can call buildStatus and read state
         * directly.
         */
        fun getService(): VpnTunnelService {
            return this@VpnTunnelService
        }
    }

    private val binder = LocalBinder()
    /**
     * Only the hammer.VpnService.Start action gets LocalBinder. Every other intent goes to
     * VpnService.onBind, which serves the system's VPN binding.
     */
    override fun onBind(intent: Intent): IBinder? {
        return when (intent.action) {
            "hammer.VpnService.Start" -> { binder }
            else -> { super.onBind(intent) }
        }
    }

    override fun onCreate() {
        super.onCreate()

        registerReceiver(commandReceiver, IntentFilter("hammer.intent.action.VpnService.StopConnection"))
        registerReceiver(commandReceiver, IntentFilter("hammer.intent.action.VpnService.Ping"))

        // Leaf is initialised once per service instance, before any start command can reach the
        // worker.
        Leaf.init(callback!!)
    }

    /**
     * Does not call stopTunnel; it only clears the underlying network, drops the callback and
     * unregisters the receiver.
     */
    override fun onDestroy() {
        setUnderlyingNetwork(null)
        callback = null
        unregisterReceiver(commandReceiver)
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN starts,
     * so the tunnel is torn down before the superclass handles it.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    /**
     * Every string extra except the DNS servers and app lists is required. A missing one fails at
     * !!, and an unknown enum name makes valueOf throw IllegalArgumentException. START_NOT_STICKY
     * stops the system from restarting the service with a null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        nodeId = intent?.getStringExtra("nodeIDName")!!
        nodeIdName = intent.getStringExtra("nodeIDName")!!
        nodeType = intent.getStringExtra("nodeType")!!
        nodeTransport = NodeTransport.valueOf(intent.getStringExtra("nodeTransport")!!)
        nodeProtocol = ProxyProtocol.valueOf(intent.getStringExtra("nodeProtocol")!!)
        nodeHost = intent.getStringExtra("nodeHost")!!
        // Defaults to 443 when the extra is absent.
        nodePort = intent.getIntExtra("nodePort", 443)
        nodePath = intent.getStringExtra("nodePath")!!
        accountId = intent.getStringExtra("accountID")!!
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        proxyToken = intent.getStringExtra("proxyToken")!!
        useSmartRouting = intent.getBooleanExtra("useSmartRouting", true)
        dnsMode = DnsMode.valueOf(intent.getStringExtra("dnsMode")!!)
        primaryDns = intent.getStringExtra("primaryDNS")
        primaryDnsOverVpn = intent.getBooleanExtra("isPrimaryDNSOverVPN", true)
        secondaryDns = intent.getStringExtra("secondaryDNS")
        secondaryDnsOverVpn = intent.getBooleanExtra("isSecondaryDNSOverVPN", true)
        // The arrays are reset first so that lists from a previous start do not carry over when
        // the extras are absent.
        allowApps = arrayOf()
        intent.getStringArrayExtra("allowApps")?.let { allowApps = it }
        disallowApps = arrayOf()
        intent.getStringArrayExtra("disallowApps")?.let { disallowApps = it }

        // The connect work runs off the main thread because it does DNS resolution, file I/O and
        // the Leaf start call.
        connectJob = thread(start = true, name = "") {
            state = ConnectionState.Connecting
            // Baselines are taken before the interface exists, so buildStatus counts from this
            // moment.
            rxBytesAtStart = TrafficStats.getTotalRxBytes()
            txBytesAtStart = TrafficStats.getTotalTxBytes()
            sendBroadcast(Intent("hammer.intent.state.VpnService.Connecting"))
            val builder = Builder()
                .setSession("Hammer")
                .setMtu(1500)
                .allowFamily(OsConstants.AF_INET)
                .addAddress("10.0.0.2", 30)
                .addDnsServer(primaryDns!!)
                .addDnsServer(secondaryDns!!)
                .addRoute("0.0.0.0", 0)
                .addDisallowedApplication(packageName)

            // Blank names are skipped. An uninstalled package makes addDisallowedApplication
            // throw, and that entry is logged and skipped without failing the connect.
            disallowApps.forEach {
                if (it.isNotEmpty() && !it.isBlank()) {
                    try {
                        builder.addDisallowedApplication(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // establish returns null when the app is not prepared for VPN or its permission was
            // revoked, which is handled below as Error.
            tunFileDescriptor = builder.establish()

            // Error is broadcast before stopTunnel, which then moves state on through
            // Disconnecting to Disconnected.
            if (tunFileDescriptor == null) {
                state = ConnectionState.Error
                connectTimeMillis = null
                sendBroadcast(Intent("hammer.intent.state.VpnService.Error"))
                stopTunnel()
                return@thread
            }

            // The network is requested only after the interface exists; the flag tells stopTunnel
            // to unregister the callback later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                connectivityManager.requestNetwork(networkRequest, networkCallback)
                networkCallbackRegistered = true
            }

            // Only the integer descriptor goes into the config. The ParcelFileDescriptor stays
            // open in tunFileDescriptor until stopTunnel closes it.
            val tunFd = tunFileDescriptor!!.fd
            // An unresolvable node host ends the attempt with an Error broadcast and teardown.
            val nodeAddress = try {
                InetAddress.getByName(nodeHost)
            } catch (e: UnknownHostException) {
                state = ConnectionState.Error
                connectTimeMillis = null
                sendBroadcast(Intent("hammer.intent.state.VpnService.Error"))
                stopTunnel()
                return@thread
            }
            val nodeAddressString = nodeAddress.hostAddress

            // FREE accounts get "trial:" before the id, so account id 42 gives "trial:42". All
            // other account types give ":42".
            val userName = when (accountType) {
                AccountType.FREE -> "trial" + ":" + accountId
                else -> "" + ":" + accountId
            }

            // WSS selects the TLS, then WebSocket, then SOCKS chain. Every other transport uses
            // the WebSocket-then-SOCKS chain without TLS.
            val template = if (nodeTransport == NodeTransport.WSS) chainConfigTemplate else wsSocksConfigTemplate

            // Each placeholder is replaced everywhere it occurs, with case-sensitive matching.
            // Values are inserted as-is, so they must already be valid inside JSON strings. The
            // descriptor and port go in unquoted as JSON numbers, for example "fd": 57 and "port":
            // 443. A DNS server routed over the VPN targets ws_socks_out; otherwise it targets
            // direct_out.
            val configJson = template
                .replace("{DNSMODE}", if (dnsMode == DnsMode.TCP_Fallback) "tcp_fallback" else "tcp_override", false)
                .replace("{PRIMARYDNS}", primaryDns!!, false)
                .replace("{PRIMARYDNSROUTE}", if (primaryDnsOverVpn) "ws_socks_out" else "direct_out", false)
                .replace("{SECONDARYDNS}", secondaryDns!!, false)
                .replace("{SECONDARYDNSROUTE}", if (secondaryDnsOverVpn) "ws_socks_out" else "direct_out", false)
                .replace("REPLACE-ME-WITH-THE-FD", tunFd.toString(), false)
                .replace("{ADDRESS}", nodeAddressString, false)
                .replace("{HOST}", nodeHost, false)
                .replace("{PORT}", "$nodePort", false)
                .replace("{PATH}", nodePath, false)
                .replace("{USERNAME}", userName, false)
                .replace("{PASSWORD}", proxyToken, false)


            // geo.mmdb is copied from assets into filesDir on every connect, overwriting any
            // earlier copy. The rule fragment starts with a comma because {SMARTROUTING} follows
            // the last rule object; when smart routing is off, the empty replacement leaves that
            // rule last.
            val smartRoutingConfigJson = if (useSmartRouting) {
                val path = "${filesDir.absolutePath}/geo.mmdb"
                val dbStream = assets.open("geo.mmdb")
                dbStream.use { input -> FileOutputStream(path).use { input.copyTo(it) } }
                configJson.replace("{SMARTROUTING}", smartRoutingRulesTemplate.replace("{FILEPATH}", path, false), false)
            } else {
                configJson.replace("{SMARTROUTING}", "", false)
            }

            // The config is overwritten on each connect, and Leaf receives only its path.
            val configPath = "${filesDir.absolutePath}/config.json"
            File(configPath).writeText(smartRoutingConfigJson)
            try {
                Leaf.startTun2Proxy(configPath)
            }catch (e:Exception){
                Log.e("", "Error starting proxy: ${e.stackTrace}")
                running = false
                state = ConnectionState.Error
                connectTimeMillis = null
                sendBroadcast(Intent("hammer.intent.state.VpnService.Error"))
                stopTunnel()
                return@thread
            }

            // running is set after the Connected broadcast, so commandReceiver acts on the tunnel
            // only once it is fully up.
            connectTimeMillis = Calendar.getInstance().timeInMillis
            state = ConnectionState.Connected
            sendBroadcast(Intent("hammer.intent.state.VpnService.Connected"))
            running = true

            initNotifier()
        }

        return START_NOT_STICKY
    }

    // Smart routing rules
    private val smartRoutingRulesTemplate = """,
{
  "external": ["mmdb:{FILEPATH}:CN"],
  "target": "direct_out"
}"""

    // config templates
    private val tunOnlyConfigTemplate = """{
    "log": {
        "level": "error"
    },
    "dns": {
        "servers": [
            "114.114.114.114",
            "8.8.8.8",
            "223.5.5.5"
        ]
    },
    "inbounds": [
        {
            "protocol": "tun",
            "settings": {
              "fd": REPLACE-ME-WITH-THE-FD,
              "dnsMode": "{DNSMODE}"
            }
        }
    ],
    "outbounds": [
        {
          "protocol": "direct",
          "tag": "out"
        }
    ]
}"""

    /**
     * Used for WSS: the ws_socks_out chain wraps SOCKS in WebSocket inside TLS, with serverName
     * fixed to localhost. The rules send the listed address blocks to direct_out, route each DNS
     * server as chosen by its over-VPN flag, and then apply any smart-routing rule.
     */
    private val chainConfigTemplate = """{
    "log": {
        "level": "error"
    },
    "dns": {
        "servers": [
            "{PRIMARYDNS}",
            "{SECONDARYDNS}",
            "114.114.114.114",
            "223.5.5.5"
        ]
    },
    "inbounds": [
        {
            "protocol": "tun",
            "settings": {
              "fd": REPLACE-ME-WITH-THE-FD,
              "dnsMode": "{DNSMODE}"
            }
        }
    ],
    "outbounds": [
        {
          "protocol": "chain",
          "settings": {
              "actors": [
                "tls_out",
                "ws_out",
                "socks_out"
              ]
          },
          "tag": "ws_socks_out"
        },
        {
          "protocol": "tls",
          "settings": {
            "serverName": "localhost"
          },
          "tag": "tls_out"
        },
        {
          "protocol": "ws",
          "settings": {
            "path": "{PATH}"
          },
          "tag": "ws_out"
        },
        {
          "protocol": "socks",
          "settings": {
              "address": "{HOST}",
              "port": {PORT},
              "username": "{USERNAME}",
              "password": "{PASSWORD}"
          },
          "tag": "socks_out"
        },
        {
          "protocol": "direct",
          "tag": "direct_out"
        }
    ],
    "rules": [
        {
          "ip": ["10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", 
            "192.0.0.0/29", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15",
            "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4"],
          "target": "direct_out"
        },
        {
          "ip": ["{PRIMARYDNS}"],
          "target": "{PRIMARYDNSROUTE}"
        },
        {
          "ip": ["{SECONDARYDNS}"],
          "target": "{SECONDARYDNSROUTE}"
        }
        {SMARTROUTING}
    ]
}"""

    /**
     * Same layout as chainConfigTemplate, but the ws_socks_out chain has no TLS layer; it is used
     * for every transport other than WSS.
     */
    private val wsSocksConfigTemplate = """{
    "log": {
        "level": "error"
    },
    "dns": {
        "servers": [
            "{PRIMARYDNS}",
            "{SECONDARYDNS}",
            "114.114.114.114",
            "223.5.5.5"
        ]
    },
    "inbounds": [
        {
            "protocol": "tun",
            "settings": {
              "fd": REPLACE-ME-WITH-THE-FD,
              "dnsMode": "{DNSMODE}"
            }
        }
    ],
    "outbounds": [
        {
          "protocol": "chain",
          "settings": {
              "actors": [
                "ws_out",
                "socks_out"
              ]
          },
          "tag": "ws_socks_out"
        },
        {
          "protocol": "ws",
          "settings": {
            "path": "{PATH}"
          },
          "tag": "ws_out"
        },
        {
          "protocol": "socks",
          "settings": {
              "address": "{HOST}",
              "port": {PORT},
              "username": "{USERNAME}",
              "password": "{PASSWORD}"
          },
          "tag": "socks_out"
        },
        {
          "protocol": "direct",
          "tag": "direct_out"
        }
    ],
    "rules": [
        {
          "ip": ["10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", 
            "192.0.0.0/29", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15",
            "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4"],
          "target": "direct_out"
        },
        {
          "ip": ["{PRIMARYDNS}"],
          "target": "{PRIMARYDNSROUTE}"
        },
        {
          "ip": ["{SECONDARYDNS}"],
          "target": "{SECONDARYDNSROUTE}"
        }
        {SMARTROUTING}
    ]
}"""
}
