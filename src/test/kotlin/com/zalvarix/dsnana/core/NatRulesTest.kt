/*
 * Tests the NAT's parsers, its checksums, the DHCP option walk and subnet mask clamping, using
 * frames built by NatFrames. Each parser case starts from one valid frame and changes a single
 * byte or the length, so a null result points to the one rule that change breaks.
 */
package com.zalvarix.dsnana.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NatRulesTest {
    /**
     * Parses an Ethernet frame and then its IPv4 payload, failing the test if either parse returns
     * null.
     */
    private fun ipv4Of(frame: ByteArray) = Ipv4Packet.parse(EthernetPacket.parse(frame)!!.payload)!!

    @Test
    fun parsersRejectShortAndMalformedFrames() {
        // 13 bytes is one short of an Ethernet header.
        assertNull(EthernetPacket.parse(ByteArray(13)))
        val udp = NatFrames.udp(NatFrames.client, 1, NatFrames.loopback, 2, byteArrayOf(7, 8))
        // This is the IPv4 packet after the 14-byte Ethernet header: index 0 holds the version and
        // header length, and index 25 is the low byte of the UDP length.
        val ip = udp.copyOfRange(14, udp.size)
        assertNull(Ipv4Packet.parse(ip.copyOf(19)))
        assertNull(Ipv4Packet.parse(ip.copyOf().also { it[0] = 0x65 }))          // version 6
        assertNull(Ipv4Packet.parse(ip.copyOf().also { it[0] = 0x44 }))          // header under 20 bytes
        assertNull(Ipv4Packet.parse(ip.copyOf(ip.size - 1)))                     // shorter than total length
        assertEquals(ip.size, Ipv4Packet.parse(ip + ByteArray(4))!!.raw.size)    // trailing bytes dropped
        // A UDP length of 7 is under the 8-byte header; 11 is over the 10 bytes this datagram has
        // (8 of header plus 2 of payload).
        assertNull(UdpSegment.parse(Ipv4Packet.parse(ip.copyOf().also { it[25] = 7 })!!))   // UDP length 7
        assertNull(UdpSegment.parse(Ipv4Packet.parse(ip.copyOf().also { it[25] = 11 })!!))  // past the datagram
        assertArrayEquals(byteArrayOf(7, 8), UdpSegment.parse(Ipv4Packet.parse(ip)!!)!!.payload)

        // Flags 0x03 are FIN and SYN, and the sequence number is two below the 32-bit limit, so it
        // must stay unsigned in a Long.
        val tcp = NatFrames.tcp(1, 2, 0xFFFF_FFFEL, 5, 0x03, byteArrayOf(1, 2, 3, 4, 5))
        val segment = TcpSegment.parse(ipv4Of(tcp))!!
        assertEquals(0xFFFF_FFFEL, segment.sequenceNumber)
        assertEquals(7L, segment.sequenceAdvance)                                 // payload + SYN + FIN
        // A data offset of 6 words: 4 option bytes, then 1 byte of payload.
        val options = TcpSegment.parse(ipv4Of(tcp.copyOf().also { it[46] = 0x60 }))!!
        assertArrayEquals(byteArrayOf(5), options.payload)
        // 0x40 gives a 16-byte header, under the 20-byte minimum; 0xF0 gives 60 bytes, longer than
        // the 25-byte segment.
        assertNull(TcpSegment.parse(ipv4Of(tcp.copyOf().also { it[46] = 0x40 })))
        assertNull(TcpSegment.parse(ipv4Of(tcp.copyOf().also { it[46] = 0xF0.toByte() })))
    }

    @Test
    fun checksums() {
        // RFC 1071's example words sum to 0xDDF2 (complement 0x220D); an odd byte is padded.
        val words = byteArrayOf(0x00, 0x01, 0xF2.toByte(), 0x03, 0xF4.toByte(), 0xF5.toByte(), 0xF6.toByte(), 0xF7.toByte())
        assertEquals(0x220D, internetChecksum(words, 0, 8))
        // The single byte 0x01 is padded to the word 0x0100, whose complement is 0xFEFF; an empty
        // range sums to zero and complements to 0xFFFF.
        assertEquals(0xFFFF - 0x0100, internetChecksum(byteArrayOf(0x01), 0, 1))
        assertEquals(0xFFFF, internetChecksum(words, 0, 0))
        // A transport sum of zero is sent as all ones.
        assertEquals(0xFFFF, transportChecksum(0, 0, 0, byteArrayOf(0xFF.toByte(), 0xFF.toByte()), 0, 0))
    }

    /**
     * Builds a minimal BOOTP request: op 1 at byte 0, the magic cookie at 236 and options from
     * 240, with no terminator unless the caller passes 255.
     */
    private fun dhcp(vararg options: Int): ByteArray {
        val p = ByteArray(240 + options.size)
        p[0] = 1
        byteArrayOf(0x63, 0x82.toByte(), 0x53, 0x63).copyInto(p, 236)
        options.forEachIndexed { i, v -> p[240 + i] = v.toByte() }
        return p
    }

    @Test
    fun dhcpOptionWalk() {
        // Replies are expected to open their options with type 53, so byte 242 holds the reply's
        // message type: DISCOVER (1) is answered with 2 and REQUEST (3) with 5.
        assertEquals(2, DhcpResponder.handle(dhcp(0, 0, 53, 1, 1, 255))!![242].toInt())       // pads skipped: OFFER
        // Option 12 claims 9 bytes but only 1 follows; the walk stops there but keeps the type it
        // has already read.
        assertEquals(2, DhcpResponder.handle(dhcp(53, 1, 1, 12, 9, 65))!![242].toInt())       // truncated option after 53
        assertEquals(5, DhcpResponder.handle(dhcp(53, 1, 1, 53, 1, 3, 255))!![242].toInt())   // the last 53 wins: ACK
        assertNull(DhcpResponder.handle(dhcp(12, 1, 65, 255)))                                // no 53
        assertNull(DhcpResponder.handle(dhcp(53, 1, 7, 255)))                                 // neither DISCOVER nor REQUEST
        assertNull(DhcpResponder.handle(dhcp(53, 1, 1, 255).also { it[236] = 0 }))            // no magic cookie
        assertNull(DhcpResponder.handle(dhcp(53, 1, 1, 255).also { it[0] = 2 }))              // a reply, not a request
    }

    @Test
    fun subnetMaskPrefixIsClampedTo1Through30() {
        val emulator = NativeNdsEmulator()
        for ((prefix, mask) in listOf(0 to listOf(128, 0, 0, 0), 24 to listOf(255, 255, 255, 0), 32 to listOf(255, 255, 255, 252))) {
            emulator.configureWifi("10.77.1.2", "10.77.1.1", prefix, null, null)
            assertEquals(mask, DhcpResponder.subnetMask.map { it.toInt() and 0xFF })
        }
    }
}
