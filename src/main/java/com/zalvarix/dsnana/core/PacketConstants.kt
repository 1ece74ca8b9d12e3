/*
 * Fixed values shared by the packet code: header sizes, protocol numbers, ports, payload limits, a
 * timeout, TCP flag bits and default MAC addresses.
 */
package com.zalvarix.dsnana.core

internal object PacketConstants {
    const val ETHERNET_HEADER_LENGTH = 14

    const val ETHER_TYPE_IPV4 = 0x0800
    const val IP_PROTOCOL_UDP = 17
    const val IP_PROTOCOL_TCP = 6

    const val MAX_UDP_PAYLOAD = 1472
    const val MAX_TCP_PAYLOAD = 1460
    const val DEFAULT_TCP_WINDOW = 65535
    const val TCP_CONNECT_TIMEOUT_MS = 5000

    const val DHCP_SERVER_PORT = 67
    const val DHCP_CLIENT_PORT = 68

    /**
     * Single bits, combined with or into the TCP flags byte.
     */
    const val TCP_FLAG_FIN = 0x01
    const val TCP_FLAG_SYN = 0x02
    const val TCP_FLAG_RST = 0x04
    const val TCP_FLAG_PSH = 0x08
    const val TCP_FLAG_ACK = 0x10

    val DEFAULT_DS_MAC = byteArrayOf(0x00, 0x09, 0xBF.toByte(), 0x12, 0x34, 0x56)
    val DEFAULT_GATEWAY_MAC = byteArrayOf(0x02, 0x00, 0x00, 0x77, 0x77, 0x01)

    /**
     * Anding with this keeps the low 32 bits of a Long as an unsigned value.
     */
    const val UINT_MASK = 0xFFFFFFFFL
}
