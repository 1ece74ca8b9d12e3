/*
 * Drives the userspace NAT transport end to end under Robolectric: each test hands frames built by
 * NatFrames to AndroidWifiBridge.sendPacket and reads the engine's answers with receive, checking
 * them against real loopback UDP and TCP servers. install initializes the bridge and installs a
 * new engine before every test, and uninstall shuts the bridge down after it. TCP tests play the
 * client by hand, so each segment's sequence and acknowledgement numbers must follow from the
 * frames before it.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.core.NatFrames.ack
import com.zalvarix.dsnana.core.NatFrames.assertWellFormed
import com.zalvarix.dsnana.core.NatFrames.client
import com.zalvarix.dsnana.core.NatFrames.flags
import com.zalvarix.dsnana.core.NatFrames.loopback
import com.zalvarix.dsnana.core.NatFrames.receive
import com.zalvarix.dsnana.core.NatFrames.seq
import com.zalvarix.dsnana.core.NatFrames.tcp
import com.zalvarix.dsnana.core.NatFrames.tcpPayload
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The handheld's frames through AndroidWifiBridge.sendPacket/recvPacket, as the core sends them. */
@RunWith(RobolectricTestRunner::class)
class NatTransportTest {
    /**
     * Both engine callbacks add what they get here and answer true, so its size counts the sockets
     * the engine has asked to protect.
     */
    private val protectedSockets = mutableListOf<Any>()

    @Before fun install() {
        AndroidWifiBridge.initialize()
        AndroidWifiBridge.installTransport(UserspaceNatEngine({ protectedSockets += it; true }, { protectedSockets += it; true }))
    }

    @After fun uninstall() = AndroidWifiBridge.shutdown()

    /**
     * Builds a 300-byte DHCP client message: BOOTREQUEST over Ethernet with a 6-byte hardware
     * address, transaction id 0x12000034, the handheld's MAC at 28, the magic cookie at 236 and
     * options from 240, with extraOptions placed ahead of the message type and the end marker.
     */
    private fun dhcp(type: Int, vararg extraOptions: Int): ByteArray {
        val p = ByteArray(300)
        p[0] = 1; p[1] = 1; p[2] = 6
        p[4] = 0x12; p[7] = 0x34
        NatFrames.dsMac.copyInto(p, 28)
        byteArrayOf(0x63, 0x82.toByte(), 0x53, 0x63).copyInto(p, 236)
        val options = extraOptions.toList() + listOf(53, 1, type, 255)
        options.forEachIndexed { i, v -> p[240 + i] = v.toByte() }
        return p
    }

    private fun dhcpOption(reply: ByteArray, code: Int): List<Int> {
        var i = 240
        // Walks the code, length, value triples from 240, stepping 2 plus the length byte each
        // time; with 53,1,2 first, option 1 is found at 243. The option must be present.
        while (reply[i].toInt() and 0xFF != code) i += 2 + reply[i + 1]
        return reply.copyOfRange(i + 2, i + 2 + reply[i + 1]).map { it.toInt() and 0xFF }
    }

    @Test
    fun dhcpDiscoverAndRequestGetTheConfiguredLease() {
        NativeNdsEmulator().configureWifi("10.77.1.2", "10.77.1.1", 24, "9.9.9.9", null)
        // A discover (1) must be answered by an offer (2), and a request (3) by an ack (5), both
        // with the same lease.
        for ((type, replyType) in listOf(1 to 2, 3 to 5)) {
            // Sent to the broadcast MAC, as a client without a lease sends it.
            AndroidWifiBridge.sendPacket(NatFrames.udp(0, 68, -1, 67, dhcp(type)).also { it.fill(0xFF.toByte(), 0, 6) })
            val frame = receive()
            assertWellFormed(frame, 17)
            // The reply comes from the gateway MAC, from server port 67 to client port 68.
            assertEquals(PacketConstants.DEFAULT_GATEWAY_MAC.toList(), frame.copyOfRange(6, 12).toList())
            assertEquals(listOf(67, 68), listOf(NatFrames.srcPort(frame), NatFrames.dstPort(frame)))
            val reply = NatFrames.udpPayload(frame)
            assertEquals(2, reply[0].toInt())
            // The transaction id written by dhcp is echoed, and the offered address sits in yiaddr
            // at 16.
            assertEquals(listOf(0x12, 0, 0, 0x34), reply.copyOfRange(4, 8).map { it.toInt() and 0xFF })
            assertEquals(listOf(10, 77, 1, 2), reply.copyOfRange(16, 20).map { it.toInt() and 0xFF })
            assertEquals(listOf(replyType), dhcpOption(reply, 53))
            assertEquals(listOf(255, 255, 255, 0), dhcpOption(reply, 1))
            assertEquals(listOf(10, 77, 1, 1), dhcpOption(reply, 3))
            assertEquals(listOf(9, 9, 9, 9), dhcpOption(reply, 6))
        }
    }

    @Test
    fun udpIsRelayedToALoopbackServerAndTheReplyFramedBack() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 5000
            AndroidWifiBridge.sendPacket(NatFrames.udp(client, 5000, loopback, server.localPort, "ping".toByteArray()))
            val packet = DatagramPacket(ByteArray(100), 100)
            server.receive(packet)
            assertEquals("ping", String(packet.data, 0, packet.length))
            server.send(DatagramPacket("pong".toByteArray(), 4, packet.socketAddress))

            val frame = receive()
            assertWellFormed(frame, 17)
            assertEquals(listOf(loopback, client), listOf(NatFrames.srcIp(frame), NatFrames.dstIp(frame)))
            assertEquals(listOf(server.localPort, 5000), listOf(NatFrames.srcPort(frame), NatFrames.dstPort(frame)))
            assertArrayEquals("pong".toByteArray(), NatFrames.udpPayload(frame))
            // Exactly one outbound socket was opened and protected for this flow.
            assertEquals(1, protectedSockets.size)
        }
    }

    @Test
    fun tcpHandshakeDataAndFinAreRelayedWithTheHostRewritten() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var request = ""
            val serving = thread {
                server.accept().use { s ->
                    request = s.getInputStream().bufferedReader(Charsets.ISO_8859_1).readText()
                    s.getOutputStream().write("hello".toByteArray())
                }
            }
            val port = server.localPort
            AndroidWifiBridge.sendPacket(tcp(4000, port, 1000, 0, 0x02))
            val synAck = receive()
            assertWellFormed(synAck, 6)
            assertEquals(0x12, flags(synAck))
            assertEquals(1001L, ack(synAck))
            // The SYN uses one sequence number, so the server's first data byte is at its sequence
            // plus one.
            val serverSeq = seq(synAck) + 1
            AndroidWifiBridge.sendPacket(tcp(4000, port, 1001, serverSeq, 0x10))

            val http = "GET / HTTP/1.1\r\nHost: conntest.127.0.0.1\r\n\r\n".toByteArray()
            AndroidWifiBridge.sendPacket(tcp(4000, port, 1001, serverSeq, 0x18, http))
            // The 44-byte request is acknowledged at 1001 + 44 = 1045, and the FIN after it at
            // 1046.
            assertEquals(1001L + http.size, ack(receive()))
            AndroidWifiBridge.sendPacket(tcp(4000, port, 1001L + http.size, serverSeq, 0x11))
            assertEquals(1002L + http.size, ack(receive()))
            serving.join(5000)
            // The relay removes the conntest. prefix from the Host header before the bytes reach
            // the server.
            assertEquals("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", request)

            val data = receive()
            assertWellFormed(data, 6)
            // No server byte came before, so hello starts at serverSeq and the FIN follows at
            // serverSeq + 5.
            assertEquals(serverSeq, seq(data))
            assertArrayEquals("hello".toByteArray(), tcpPayload(data))
            val fin = receive()
            assertEquals(0x11, flags(fin))
            assertEquals(serverSeq + 5, seq(fin))
        }
    }

    @Test
    fun anIdleUdpFlowIsClosedAndItsNextDatagramOpensANewOne() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 5000
            for (round in 1..2) {
                // This pause has to outlast the UDP flow's idle limit, so round 2 finds the flow
                // closed.
                if (round == 2) Thread.sleep(32_000)
                AndroidWifiBridge.sendPacket(NatFrames.udp(client, 5001, loopback, server.localPort, byteArrayOf(1)))
                server.receive(DatagramPacket(ByteArray(10), 10))
                // Each round protects a new socket: one after round 1, two after round 2.
                assertEquals(round, protectedSockets.size)
            }
        }
    }

    @Test
    fun afterTheRemoteHalfClosesTheClientStillSendsUntilItsFin() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var late = ""
            val serving = thread {
                server.accept().use { s ->
                    s.getOutputStream().write("bye".toByteArray())
                    s.shutdownOutput()
                    late = s.getInputStream().bufferedReader().readText()
                }
            }
            val port = server.localPort
            AndroidWifiBridge.sendPacket(tcp(4003, port, 1000, 0, 0x02))
            val serverSeq = seq(receive()) + 1
            AndroidWifiBridge.sendPacket(tcp(4003, port, 1001, serverSeq, 0x10))
            assertArrayEquals("bye".toByteArray(), tcpPayload(receive()))
            assertEquals(0x11, flags(receive()))
            // The client acknowledges bye (3 bytes) and the server's FIN (1), hence serverSeq + 4,
            // while its own side stays open.
            AndroidWifiBridge.sendPacket(tcp(4003, port, 1001, serverSeq + 4, 0x10))
            AndroidWifiBridge.sendPacket(tcp(4003, port, 1001, serverSeq + 4, 0x18, "late".toByteArray()))
            // late moves the ack from 1001 to 1005; the client's FIN then makes it 1006 and ends
            // the server's readText.
            assertEquals(1005L, ack(receive()))
            AndroidWifiBridge.sendPacket(tcp(4003, port, 1005, serverSeq + 4, 0x11))
            assertEquals(1006L, ack(receive()))
            serving.join(5000)
            assertEquals("late", late)
        }
    }

    @Test
    fun refusedConnectAndUnknownFlowsAreReset() {
        // Opening and closing a server socket leaves a loopback port with no listener, so the
        // connect is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Sequence numbers wrap at 2^32: the SYN at 0xFFFFFFFF is acknowledged with 0.
        AndroidWifiBridge.sendPacket(tcp(4001, closedPort, 0xFFFF_FFFFL, 0, 0x02))
        val synAck = receive()
        assertEquals(0x12, flags(synAck))
        assertEquals(0L, ack(synAck))
        // The SYN-ACK comes first; the refusal then shows as RST with ACK, carrying the same ack
        // 0.
        val rst = receive()
        assertEquals(0x14, flags(rst))
        assertEquals(0L, ack(rst))

        // A data segment of an unknown flow.
        AndroidWifiBridge.sendPacket(tcp(4002, 80, 0xFFFF_FFFFL, 0, 0x18, byteArrayOf(1, 2)))
        val reset = receive()
        assertWellFormed(reset, 6)
        assertEquals(0x14, flags(reset))
        // The two bytes at 0xFFFFFFFF end at 0xFFFFFFFF + 2, which wraps to 1.
        assertEquals(1L, ack(reset))
    }

    @Test
    fun nonIpv4FramesAndFragmentsAreDropped() {
        // EtherType 0x86DD marks the frame as IPv6.
        val ipv6 = NatFrames.udp(client, 5000, loopback, 9, byteArrayOf(1)).also { it[12] = 0x86.toByte(); it[13] = 0xDD.toByte() }
        assertEquals(ipv6.size, AndroidWifiBridge.sendPacket(ipv6))
        // Bytes 20 and 21 hold the IPv4 flags and fragment offset; 0x0010 gives offset 16, a later
        // fragment of a datagram.
        val fragment = NatFrames.udp(client, 5000, loopback, 9, byteArrayOf(1)).also { it[20] = 0x00; it[21] = 0x10 }
        assertEquals(fragment.size, AndroidWifiBridge.sendPacket(fragment))
        Thread.sleep(100)
        // After a short wait nothing has come back and no socket was protected.
        assertNull(AndroidWifiBridge.recvPacket(2048))
        assertEquals(0, protectedSockets.size)
    }
}
