/*
 * DNS mode, written lower-cased as the tun inbound's dnsMode setting.
 */
package common

enum class DnsMode {
    TCP_Fallback,
    TCP_Override
}
