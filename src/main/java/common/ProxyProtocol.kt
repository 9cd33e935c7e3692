/*
 * Proxy protocol of the node; SOCKS5 is the only value.
 */
package common

enum class ProxyProtocol {
    SOCKS5
}
