/*
 * Node transport; WS leaves the TLS outbound out of the chain.
 */
package common

enum class NodeTransport {
    WSS,
    WS
}
