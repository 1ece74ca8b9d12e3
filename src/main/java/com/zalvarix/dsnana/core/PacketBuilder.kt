/*
 * Assembles complete Ethernet frames carrying IPv4 with either a UDP datagram or an option-less
 * TCP segment, in one fresh array sized up front from the payload. Each builder writes the
 * Ethernet header at offset 0, the 20-byte IPv4 header at offset 14 and the transport header at
 * offset 34, then copies the payload behind it. Checksums are filled last: the IPv4 one once all
 * its header fields are set, the transport one once the payload is in place, since each sum covers
 * those bytes.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.core.PacketConstants.ETHERNET_HEADER_LENGTH
import com.zalvarix.dsnana.core.PacketConstants.ETHER_TYPE_IPV4
import com.zalvarix.dsnana.core.PacketConstants.IP_PROTOCOL_TCP
import com.zalvarix.dsnana.core.PacketConstants.IP_PROTOCOL_UDP

internal object PacketBuilder {

    fun buildUdpFrame(
        sourceMac: ByteArray,
        destinationMac: ByteArray,
        sourceIp: Int,
        destinationIp: Int,
        sourcePort: Int,
        destinationPort: Int,
        payload: ByteArray,
        identification: Int
    ): ByteArray {
        // 8-byte UDP header, 20-byte IPv4 header
        val udpLength = 8 + payload.size
        // The 20-byte IPv4 header plus the whole UDP datagram. A 10-byte payload gives udpLength
        // 18, 38 here and a 52-byte frame.
        val ipTotalLength = 20 + udpLength
        // With the 14-byte Ethernet header in front, that 10-byte payload gives a 52-byte frame.
        val totalLength = ETHERNET_HEADER_LENGTH + ipTotalLength
        val frame = ByteArray(totalLength)

        writeEthernetHeader(frame, destinationMac, sourceMac, ETHER_TYPE_IPV4)

        val ipOffset = ETHERNET_HEADER_LENGTH
        writeIpv4Header(frame, ipOffset, ipTotalLength, identification, IP_PROTOCOL_UDP, sourceIp, destinationIp)

        val udpOffset = ipOffset + 20
        writeU16(frame, udpOffset, sourcePort)
        writeU16(frame, udpOffset + 2, destinationPort)
        writeU16(frame, udpOffset + 4, udpLength)
        // A new ByteArray is zero-filled, so this field already reads 0; it must stay zero while
        // the checksum below is summed over it.
        writeU16(frame, udpOffset + 6, 0)
        payload.copyInto(frame, udpOffset + 8)

        // Covers udpLength bytes from udpOffset, header and payload together, plus the addresses
        // and protocol passed in.
        val checksum = transportChecksum(sourceIp, destinationIp, IP_PROTOCOL_UDP, frame, udpOffset, udpLength)
        writeU16(frame, udpOffset + 6, checksum)
        return frame
    }

    fun buildTcpFrame(
        sourceMac: ByteArray,
        destinationMac: ByteArray,
        sourceIp: Int,
        destinationIp: Int,
        sourcePort: Int,
        destinationPort: Int,
        sequenceNumber: Long,
        acknowledgmentNumber: Long,
        flags: Int,
        windowSize: Int,
        payload: ByteArray,
        identification: Int
    ): ByteArray {
        // 20-byte TCP header (no options), 20-byte IPv4 header
        val tcpLength = 20 + payload.size
        // The IPv4 header plus the TCP segment, as in the UDP frame.
        val ipTotalLength = 20 + tcpLength
        // A 10-byte payload gives tcpLength 30, ipTotalLength 50 and a 64-byte frame.
        val totalLength = ETHERNET_HEADER_LENGTH + ipTotalLength
        val frame = ByteArray(totalLength)

        writeEthernetHeader(frame, destinationMac, sourceMac, ETHER_TYPE_IPV4)

        val ipOffset = ETHERNET_HEADER_LENGTH
        writeIpv4Header(frame, ipOffset, ipTotalLength, identification, IP_PROTOCOL_TCP, sourceIp, destinationIp)

        val tcpOffset = ipOffset + 20
        writeU16(frame, tcpOffset, sourcePort)
        writeU16(frame, tcpOffset + 2, destinationPort)
        writeU32(frame, tcpOffset + 4, sequenceNumber)
        writeU32(frame, tcpOffset + 8, acknowledgmentNumber)
        // Data offset: 5 words
        frame[tcpOffset + 12] = (5 shl 4).toByte()
        // 5 in the high nibble of the byte above gives 0x50, so the header ends where the payload
        // is copied at offset 20. toByte keeps only the low eight bits of flags, so callers
        // combine the flag bits with or, e.g. SYN or ACK gives 0x12.
        frame[tcpOffset + 13] = flags.toByte()
        writeU16(frame, tcpOffset + 14, windowSize)
        // Checksum stays zero while it is summed below; the urgent pointer at offset 18 is always
        // zero.
        writeU16(frame, tcpOffset + 16, 0)
        writeU16(frame, tcpOffset + 18, 0)
        payload.copyInto(frame, tcpOffset + 20)

        val checksum = transportChecksum(sourceIp, destinationIp, IP_PROTOCOL_TCP, frame, tcpOffset, tcpLength)
        writeU16(frame, tcpOffset + 16, checksum)
        return frame
    }

    private fun writeEthernetHeader(frame: ByteArray, dstMac: ByteArray, srcMac: ByteArray, etherType: Int) {
        // The destination MAC comes first in the frame; copyInto takes exactly six bytes from each
        // array and throws if one is shorter.
        dstMac.copyInto(frame, 0, 0, 6)
        srcMac.copyInto(frame, 6, 0, 6)
        writeU16(frame, 12, etherType)
    }

    private fun writeIpv4Header(
        frame: ByteArray,
        offset: Int,
        totalLength: Int,
        identification: Int,
        protocol: Int,
        srcIp: Int,
        dstIp: Int
    ) {
        // Version 4, header length 5 words
        frame[offset] = ((4 shl 4) or 5).toByte()
        // Byte 0 is thus 0x45. Type of service, and at offset 6 the fragment flags and offset, are
        // left zero.
        frame[offset + 1] = 0
        writeU16(frame, offset + 2, totalLength)
        writeU16(frame, offset + 4, identification)
        writeU16(frame, offset + 6, 0)
        // TTL
        frame[offset + 8] = 64
        frame[offset + 9] = protocol.toByte()
        // The header checksum field must read zero while internetChecksum sums the 20 header
        // bytes; the result then overwrites it.
        writeU16(frame, offset + 10, 0)
        writeU32(frame, offset + 12, srcIp.toLong())
        writeU32(frame, offset + 16, dstIp.toLong())
        val checksum = internetChecksum(frame, offset, 20)
        writeU16(frame, offset + 10, checksum)
    }
}
