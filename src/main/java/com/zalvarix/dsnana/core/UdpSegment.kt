/*
 * Reads the 8-byte UDP header at the IPv4 payload offset and copies the datagram body. It returns
 * null when the IPv4 payload is shorter than 8 bytes or the UDP length field is below 8 or beyond
 * that payload.
 */
package com.zalvarix.dsnana.core

internal data class UdpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray
) {
    companion object {
        fun parse(ipv4: Ipv4Packet): UdpSegment? {
            if (ipv4.payloadLength < 8) return null
            val packet = ipv4.raw
            val start = ipv4.payloadOffset
            val sourcePort = packet.readU16(start)
            val destinationPort = packet.readU16(start + 2)
            val length = packet.readU16(start + 4)
            // Bytes after the UDP length, such as padding, are left out of the payload.
            if (length < 8 || length > ipv4.payloadLength) return null
            return UdpSegment(
                sourcePort = sourcePort,
                destinationPort = destinationPort,
                payload = packet.copyOfRange(start + 8, start + length)
            )
        }
    }
}
