/*
 * Parses the TCP header at the start of an IPv4 packet's payload into ports, sequence and
 * acknowledgment numbers, the flag byte and a copied payload. The 32-bit numbers are held as Long
 * so they stay unsigned. Each flag property tests a single bit, and sequenceAdvance sums what the
 * segment consumes.
 */
package com.zalvarix.dsnana.core

internal data class TcpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgmentNumber: Long,
    val flags: Int,
    val payload: ByteArray
) {
    /**
     * Infix and binds tighter than !=, so each test reads (flags and bit) != 0.
     */
    val isFin get() = flags and PacketConstants.TCP_FLAG_FIN != 0
    val isSyn get() = flags and PacketConstants.TCP_FLAG_SYN != 0
    val isRst get() = flags and PacketConstants.TCP_FLAG_RST != 0
    val isAck get() = flags and PacketConstants.TCP_FLAG_ACK != 0

    /** Sequence numbers this segment uses: its payload, plus one each for SYN and FIN. */
    val sequenceAdvance: Long
        get() = payload.size.toLong() + (if (isSyn) 1 else 0) + (if (isFin) 1 else 0)

    companion object {
        fun parse(ipv4: Ipv4Packet): TcpSegment? {
            // The TCP header is at least 20 bytes; its data offset (in 32-bit words) may add
            // options, which are skipped.
            if (ipv4.payloadLength < 20) return null
            val packet = ipv4.raw
            val start = ipv4.payloadOffset
            // The high four bits of byte 12 count 32-bit words: 0x50 gives 20 bytes, and 0x80
            // gives 32 bytes, of which 12 are options.
            val headerLength = ((packet[start + 12].toInt() and 0xFF) ushr 4) * 4
            // An offset below 20 or beyond the payload can't be a valid header, so null is
            // returned instead of reading out of range.
            if (headerLength < 20 || headerLength > ipv4.payloadLength) return null
            return TcpSegment(
                sourcePort = packet.readU16(start),
                destinationPort = packet.readU16(start + 2),
                sequenceNumber = readU32Long(packet, start + 4),
                acknowledgmentNumber = readU32Long(packet, start + 8),
                flags = packet[start + 13].toInt() and 0xFF,
                payload = packet.copyOfRange(start + headerLength, start + ipv4.payloadLength)
            )
        }
    }
}
