/*
 * Builds Ethernet frames from the handheld's side with PacketBuilder, reads frames back from
 * AndroidWifiBridge, and checks and splits those replies at fixed offsets. The offsets assume a
 * 14-byte Ethernet header and a 20-byte IPv4 header with no options. So IP addresses sit at 26 and
 * 30, ports at 34 and 36, the UDP payload at 42, and the TCP payload at 54 after a 20-byte TCP
 * header.
 */
package com.zalvarix.dsnana.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.net.InetAddress

/** Frames as the core hands them to AndroidWifiBridge, and checks of the frames that come back. */
object NatFrames {
    val dsMac = byteArrayOf(0x00, 0x09, 0xBF.toByte(), 0x01, 0x02, 0x03)
    val gatewayMac = byteArrayOf(0x02, 0x00, 0x00, 0x0A, 0x0B, 0x0C)
    val client = ip("10.77.1.2")
    val loopback = ip("127.0.0.1")

    fun ip(text: String): Int = InetAddress.getByName(text).address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    fun udp(src: Int, srcPort: Int, dst: Int, dstPort: Int, payload: ByteArray) =
        PacketBuilder.buildUdpFrame(dsMac, gatewayMac, src, dst, srcPort, dstPort, payload, 1)

    fun tcp(srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0), dst: Int = loopback) =
        PacketBuilder.buildTcpFrame(dsMac, gatewayMac, client, dst, srcPort, dstPort, seq, ack, flags, 65535, payload, 1)

    /** The next frame the core would read, waiting up to 5 s for it. */
    fun receive(): ByteArray {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Polls every 5 ms, because recvPacket gives null while no frame is ready.
            AndroidWifiBridge.recvPacket(2048)?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no frame came back")
    }

    /**
     * One's complement sum of 16-bit big-endian words, added to start; an odd last byte counts as
     * a high byte. Carries are folded back in, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
     */
    private fun sum(b: ByteArray, from: Int, len: Int, start: Long = 0): Long {
        var s = start
        for (i in 0 until len step 2) s += ((b[from + i].toInt() and 0xFF) shl 8) + if (i + 1 < len) (b[from + i + 1].toInt() and 0xFF) else 0
        while (s ushr 16 != 0L) s = (s and 0xFFFF) + (s ushr 16)
        return s
    }

    /** Checks a reply frame: to the handheld's MAC, IPv4 with valid header and transport checksums. */
    fun assertWellFormed(frame: ByteArray, protocol: Int) {
        assertEquals(dsMac.toList(), frame.copyOfRange(0, 6).toList())
        assertEquals(0x0800, frame.readU16(12))
        assertEquals(protocol, frame[23].toInt())
        // Summing a header that holds its own correct checksum gives 0xFFFF.
        assertEquals(0xFFFF, sum(frame, 14, 20).toInt())
        val length = frame.readU16(16) - 20
        // The pseudo-header is the source and destination addresses at 26..34 plus the protocol
        // and the transport length (the total length minus 20), used as the starting value of the
        // transport sum.
        val pseudo = sum(frame, 26, 8) + protocol + length
        assertEquals(0xFFFF, sum(frame, 34, length, pseudo).toInt())
        // The frame must end exactly where the IPv4 total length says, with no padding.
        assertTrue(frame.size == 14 + 20 + length)
    }

    fun srcIp(f: ByteArray) = f.readU32(26)
    fun dstIp(f: ByteArray) = f.readU32(30)
    fun srcPort(f: ByteArray) = f.readU16(34)
    fun dstPort(f: ByteArray) = f.readU16(36)
    fun udpPayload(f: ByteArray) = f.copyOfRange(42, f.size)
    fun seq(f: ByteArray) = readU32Long(f, 38)
    fun ack(f: ByteArray) = readU32Long(f, 42)
    fun flags(f: ByteArray) = f[47].toInt() and 0xFF
    fun tcpPayload(f: ByteArray) = f.copyOfRange(54, f.size)
}
