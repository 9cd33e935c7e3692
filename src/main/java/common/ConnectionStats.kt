/*
 * Mutable snapshot of tunnel state, connect time and byte counters.
 */
package common

data class ConnectionStats(
    var state: ConnectionState = ConnectionState.Disconnected,
    var connectTimeMillis: Long? = null,
    var rxBytes: Long = 0,
    var txBytes: Long = 0
)
