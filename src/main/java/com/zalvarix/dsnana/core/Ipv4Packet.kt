/*
 * Checks a raw buffer for a usable IPv4 header and records its lengths, protocol, addresses and
 * fragment state. The bytes are copied only up to the declared total length, so trailing bytes
 * beyond it are dropped.
 */
package com.zalvarix.dsnana.core

internal data class Ipv4Packet(
    val raw: ByteArray,
    val headerLength: Int,
    val totalLength: Int,
    val protocol: Int,
    val sourceIp: Int,
    val destinationIp: Int,
    val payloadOffset: Int,
    val payloadLength: Int,
    val isFragmented: Boolean,
) {
    companion object {
        fun parse(packet: ByteArray): Ipv4Packet? {
            if (packet.size < 20) {
                return null
            }
            val versionAndHeaderLen = packet[0].toInt() and 0xFF
            if ((versionAndHeaderLen ushr 4) != 4) {
                return null
            }
            // The low nibble counts 32-bit words, so a first byte of 0x45 gives a 20-byte header.
            val headerLength = (versionAndHeaderLen and 0x0F) * 4
            val totalLength = packet.readU16(2)
            // Rejects a header length below the minimum and a declared total length that is
            // shorter than the header or longer than the buffer.
            if (headerLength < 20 || totalLength < headerLength || packet.size < totalLength) {
                return null
            }
            // Mask 0x3FFF keeps the more-fragments flag and the 13-bit offset but ignores the
            // don't-fragment bit 0x4000.
            val flagsAndOffset = packet.readU16(6)
            return Ipv4Packet(
                raw = packet.copyOf(totalLength),
                headerLength = headerLength,
                totalLength = totalLength,
                protocol = packet[9].toInt() and 0xFF,
                sourceIp = packet.readU32(12),
                destinationIp = packet.readU32(16),
                payloadOffset = headerLength,
                payloadLength = totalLength - headerLength,
                // More-fragments (0x2000) or a non-zero offset: either way only part of a datagram.
                isFragmented = (flagsAndOffset and 0x3FFF) != 0,
            )
        }
    }
}
