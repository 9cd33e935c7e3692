/*
 * Tunnel states, each naming the last word of its broadcast action.
 */
package common

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Error
}
