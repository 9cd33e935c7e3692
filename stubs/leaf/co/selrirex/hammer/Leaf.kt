// Stand-in for Leaf, the proxy engine: a native library built from Rust that no registry serves.
// It loads the config as the engine must before it runs and throws where the engine would refuse it;
// it moves no traffic.
package co.selrirex.hammer

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

object Leaf {
    private var callback: VpnServiceCallback? = null

    @Volatile
    var running = false
        private set

    fun init(callback: VpnServiceCallback) {
        this.callback = callback
    }

    fun startTun2Proxy(configPath: String) {
        val config = JSONObject(File(configPath).readText())
        val inbounds = config.getJSONArray("inbounds")
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.first { it.getString("protocol") == "tun" }
        tun.getJSONObject("settings").getInt("fd")
        val rules = config.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until rules.length()) {
            val external = rules.getJSONObject(i).optJSONArray("external") ?: continue
            for (j in 0 until external.length()) {
                val path = external.getString(j).removePrefix("mmdb:").substringBeforeLast(":")
                if (!File(path).isFile) throw FileNotFoundException(path)
            }
        }
        running = true
    }

    fun stopTun2Proxy() {
        running = false
    }
}
