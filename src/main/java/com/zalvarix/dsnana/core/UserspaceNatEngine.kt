/*
 * Acts as a userspace NAT between a client that exchanges raw Ethernet frames and the host's
 * sockets. sendPacket parses each outgoing frame down to IPv4 and passes TCP and UDP to per-flow
 * sessions, which are kept in two concurrent maps keyed by the four-tuple. DHCP is answered in
 * place, and other traffic is counted as consumed and dropped. Sessions call back into
 * emitUdpResponse and emitTcpSegment, which build reply frames addressed with the learned MACs and
 * queue them for recvPacket to drain. The running flag gates the entry points, and shutdown closes
 * all sessions, empties the queue and stops the worker pool.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.utils.FileLogger
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class UserspaceNatEngine(
    private val protectDatagramSocket: (DatagramSocket) -> Boolean,
    private val protectSocket: (Socket) -> Boolean
) : AndroidWifiBridge.PacketTransport {
    /**
     * Set false once by shutdown and never reset; sendPacket, recvPacket and enqueueFrame all
     * check it.
     */
    private val running = AtomicBoolean(true)
    /**
     * Reply frames waiting for recvPacket, in arrival order; ConcurrentLinkedQueue lets session
     * threads offer while another thread polls.
     */
    private val incomingFrames = ConcurrentLinkedQueue<ByteArray>()
    private val udpSessions = ConcurrentHashMap<UdpFlowKey, UdpSession>()
    private val tcpSessions = ConcurrentHashMap<TcpFlowKey, TcpSession>()
    private val ipId = AtomicInteger(1)
    /**
     * Supplies the initial server sequence number for each new TCP session.
     */
    private val random = SecureRandom()
    private val executor: ExecutorService = Executors.newCachedThreadPool(NatThreadFactory())

    /**
     * Written on the sendPacket caller's thread and read by the session threads that build
     * replies, hence volatile.
     */
    @Volatile
    private var dsMac: ByteArray? = null

    @Volatile
    private var gatewayMac: ByteArray? = null

    override val isAvailable: Boolean
        get() = running.get()

    /**
     * Returns -1 when the engine is stopped or a header fails to parse; frames it deliberately
     * ignores still return a length, so they count as consumed. For UDP the result is the
     * session's send result, which is the payload length rather than the frame length.
     */
    override fun sendPacket(packet: ByteArray): Int {
        if (!running.get()) {
            logger.w(TAG, "sendPacket: engine not running, dropping ${packet.size}b")
            return -1
        }
        val frame = EthernetPacket.parse(packet) ?: run {
            logger.w(TAG, "sendPacket: failed to parse ethernet frame len=${packet.size}")
            return -1
        }
        // MACs are learned before the EtherType check, so non-IPv4 frames also update them.
        learnMacs(frame)
        if (frame.etherType != PacketConstants.ETHER_TYPE_IPV4) {
            logger.d(TAG, "sendPacket: non-IPv4 etherType=0x%04X len=${packet.size}".format(frame.etherType))
            return packet.size
        }
        val ipv4 = Ipv4Packet.parse(frame.payload) ?: run {
            logger.w(TAG, "sendPacket: failed to parse IPv4, etherPayload=${frame.payload.size}b")
            return -1
        }
        if (ipv4.isFragmented) {
            logger.d(TAG, "sendPacket: fragmented IPv4, dropping")
            return packet.size
        }
        val srcIp = ipv4.sourceIp.toIpString()
        val dstIp = ipv4.destinationIp.toIpString()
        logger.d(TAG, "sendPacket: proto=${ipv4.protocol} $srcIp -> $dstIp len=${ipv4.totalLength}")

        return when (ipv4.protocol) {
            PacketConstants.IP_PROTOCOL_TCP -> handleTcp(ipv4)
            PacketConstants.IP_PROTOCOL_UDP -> handleUdp(ipv4)
            else -> {
                logger.d(TAG, "sendPacket: unhandled protocol=${ipv4.protocol}")
                packet.size
            }
        }
    }

    override fun recvPacket(maxLen: Int): ByteArray? {
        if (!running.get()) return null
        val frame = incomingFrames.poll() ?: return null
        logger.d(TAG, "recvPacket: delivering ${frame.size}b to C++")
        // A frame longer than maxLen is cut to maxLen, and the rest is lost rather than requeued.
        return if (frame.size <= maxLen) frame else frame.copyOf(maxLen)
    }

    override fun shutdown() {
        if (!running.getAndSet(false)) return
        // Each close removes its own entry while these loops iterate, which ConcurrentHashMap's
        // weakly consistent iterators allow; the clears then catch any session added in the
        // meantime.
        udpSessions.values.forEach { it.close() }
        tcpSessions.values.forEach { it.close() }
        udpSessions.clear()
        tcpSessions.clear()
        incomingFrames.clear()
        executor.shutdownNow()
    }

    private fun handleUdp(ipv4: Ipv4Packet): Int {
        val udp = UdpSegment.parse(ipv4) ?: return -1
        logger.d(TAG, "handleUdp: UDP ${ipv4.sourceIp.toIpString()}:${udp.sourcePort} -> ${ipv4.destinationIp.toIpString()}:${udp.destinationPort} len=${udp.payload.size}")
        // The DHCP server port is answered locally by DhcpResponder and never forwarded.
        if (udp.destinationPort == PacketConstants.DHCP_SERVER_PORT) {
            logger.i(TAG, "handleUdp: DHCP packet received from ${ipv4.sourceIp.toIpString()}, payload=${udp.payload.size}b")
            val reply = DhcpResponder.handle(udp.payload)
            if (reply != null) {
                logger.i(TAG, "handleUdp: DHCP reply built len=${reply.size}, enqueuing")
                enqueueFrame(
                    PacketBuilder.buildUdpFrame(
                        sourceMac = currentGatewayMac(),
                        destinationMac = currentDsMac(),
                        sourceIp = DhcpResponder.serverIp.readU32(0),
                        destinationIp = -1,
                        sourcePort = PacketConstants.DHCP_SERVER_PORT,
                        destinationPort = PacketConstants.DHCP_CLIENT_PORT,
                        payload = reply,
                        identification = nextIpId()
                    )
                )
            }
            return ipv4.totalLength
        }
        val key = UdpFlowKey(ipv4.sourceIp, udp.sourcePort, ipv4.destinationIp, udp.destinationPort)
        // Yields one session per flow key even under concurrent callers. The constructor connects
        // and starts its receive task inside this call; a failed connect drops the datagram.
        val session = try {
            udpSessions.computeIfAbsent(key) {
                UdpSession(
                    engine = this,
                    key = key,
                    protectDatagramSocket = protectDatagramSocket,
                    executor = executor
                )
            }
        } catch (e: IOException) {
            logger.w(TAG, "handleUdp: connect failed - ${e.message}")
            return -1
        }
        return session.send(udp.payload)
    }

    private fun handleTcp(ipv4: Ipv4Packet): Int {
        val tcp = TcpSegment.parse(ipv4) ?: return -1
        val key = TcpFlowKey(ipv4.sourceIp, tcp.sourcePort, ipv4.destinationIp, tcp.destinationPort)
        // Only a SYN may open a TCP flow; any other segment for an unknown key is refused with a
        // reset.
        var session = tcpSessions[key]
        val isNew = session == null
        if (session == null) {
            if (!tcp.isSyn) {
                sendTcpResetForUnhandled(key, tcp)
                return ipv4.totalLength
            }
            // The random Int is masked to an unsigned 32-bit value, so that, for example, -1
            // becomes 4294967295.
            val created = TcpSession(
                engine = this,
                key = key,
                clientSyn = tcp,
                serverInitialSeq = random.nextInt().toLong() and PacketConstants.UINT_MASK,
                protectSocket = protectSocket,
                executor = executor
            )
            // If another thread stored a session for this key first, that session is kept.
            session = tcpSessions.putIfAbsent(key, created) ?: created
        }
        // The opening SYN goes to the constructor as clientSyn, so it is not passed to
        // handleClientSegment; a retransmitted SYN for an existing session is passed on.
        if (isNew) return ipv4.totalLength
        session.handleClientSegment(tcp)
        return ipv4.totalLength
    }

    private fun sendTcpResetForUnhandled(key: TcpFlowKey, tcp: TcpSegment) {
        // Acknowledges the segment's end modulo 2^32, e.g. 0xFFFFFFFF + 2 -> 1. A segment with ACK
        // set gets the reset at its acknowledgment number, so the client takes it as in window.
        val ack = (tcp.sequenceNumber + tcp.sequenceAdvance) and PacketConstants.UINT_MASK
        // If the incoming segment has no ACK, the reset carries sequence number 0.
        enqueueFrame(
            PacketBuilder.buildTcpFrame(
                sourceMac = currentGatewayMac(),
                destinationMac = currentDsMac(),
                sourceIp = key.remoteIp,
                destinationIp = key.clientIp,
                sourcePort = key.remotePort,
                destinationPort = key.clientPort,
                sequenceNumber = if (tcp.isAck) tcp.acknowledgmentNumber else 0,
                acknowledgmentNumber = ack,
                flags = PacketConstants.TCP_FLAG_RST or PacketConstants.TCP_FLAG_ACK,
                windowSize = PacketConstants.DEFAULT_TCP_WINDOW,
                payload = ByteArray(0),
                identification = nextIpId()
            )
        )
    }

    /**
     * The last frame seen wins; a broadcast or multicast destination (group bit set) is no
     * gateway address. Copies keep later changes to the caller's buffer out.
     */
    private fun learnMacs(frame: EthernetPacket) {
        dsMac = frame.sourceMac.copyOf()
        if (frame.destinationMac[0].toInt() and 1 == 0) gatewayMac = frame.destinationMac.copyOf()
    }

    /**
     * Called from a UdpSession receive thread; source and destination are swapped from the flow
     * key, so the reply appears to come from the remote host.
     */
    internal fun emitUdpResponse(key: UdpFlowKey, payload: ByteArray) {
        enqueueFrame(
            PacketBuilder.buildUdpFrame(
                sourceMac = currentGatewayMac(),
                destinationMac = currentDsMac(),
                sourceIp = key.remoteIp,
                destinationIp = key.clientIp,
                sourcePort = key.remotePort,
                destinationPort = key.clientPort,
                payload = payload,
                identification = nextIpId()
            )
        )
    }

    /**
     * Uses the same addressing as UDP replies with a fixed advertised window; the sequence and
     * acknowledgment numbers come from the calling TcpSession.
     */
    internal fun emitTcpSegment(
        key: TcpFlowKey,
        sequenceNumber: Long,
        acknowledgmentNumber: Long,
        flags: Int,
        payload: ByteArray
    ) {
        enqueueFrame(
            PacketBuilder.buildTcpFrame(
                sourceMac = currentGatewayMac(),
                destinationMac = currentDsMac(),
                sourceIp = key.remoteIp,
                destinationIp = key.clientIp,
                sourcePort = key.remotePort,
                destinationPort = key.clientPort,
                sequenceNumber = sequenceNumber,
                acknowledgmentNumber = acknowledgmentNumber,
                flags = flags,
                windowSize = PacketConstants.DEFAULT_TCP_WINDOW,
                payload = payload,
                identification = nextIpId()
            )
        )
    }

    /**
     * Called from UdpSession.close; the next datagram with this key opens a fresh session.
     */
    internal fun removeUdpSession(key: UdpFlowKey) {
        udpSessions.remove(key)
    }

    internal fun removeTcpSession(key: TcpFlowKey) {
        tcpSessions.remove(key)
    }

    private fun enqueueFrame(frame: ByteArray) {
        if (running.get()) {
            incomingFrames.offer(frame)
            logger.d(TAG, "enqueueFrame: queued ${frame.size}b, queue size now ~${incomingFrames.size}")
        }
    }

    /**
     * Copies are handed out so that a builder cannot alter the stored address; the defaults apply
     * until a frame from the client has been seen.
     */
    private fun currentDsMac(): ByteArray = dsMac?.copyOf() ?: PacketConstants.DEFAULT_DS_MAC.copyOf()
    private fun currentGatewayMac(): ByteArray = gatewayMac?.copyOf() ?: PacketConstants.DEFAULT_GATEWAY_MAC.copyOf()

    /**
     * The counter keeps growing, but only its low 16 bits are used: 65537 gives 1, and after Int
     * overflow the mask still yields a value from 0 to 65535.
     */
    private fun nextIpId(): Int = ipId.getAndIncrement() and 0xFFFF

    companion object {
        private const val TAG = "UserspaceNatEngine"
        private val logger = FileLogger
    }
}

internal fun Int.toIpString(): String = String.format("%d.%d.%d.%d", (this ushr 24) and 0xFF, (this ushr 16) and 0xFF, (this ushr 8) and 0xFF, this and 0xFF)

/**
 * getByAddress with four bytes builds an IPv4 address without a name lookup.
 */
internal fun ipToAddress(ip: Int): InetAddress = InetAddress.getByAddress(byteArrayOf(
    ((ip ushr 24) and 0xFF).toByte(), ((ip ushr 16) and 0xFF).toByte(),
    ((ip ushr 8) and 0xFF).toByte(), (ip and 0xFF).toByte()))

/**
 * Big-endian: bytes 0x12 0x34 give 0x1234; offset + 1 must be inside the array.
 */
internal fun ByteArray.readU16(offset: Int): Int = ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

internal fun ByteArray.readU32(offset: Int): Int =
    ((this[offset].toInt() and 0xFF) shl 24) or ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or (this[offset + 3].toInt() and 0xFF)

internal fun readU32Long(buffer: ByteArray, offset: Int): Long = buffer.readU32(offset).toLong() and PacketConstants.UINT_MASK

/**
 * Only the low 16 bits of value are written, high byte first.
 */
internal fun writeU16(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = ((value ushr 8) and 0xFF).toByte()
    buffer[offset + 1] = (value and 0xFF).toByte()
}

/**
 * Bits above 32 are ignored, so 0x1_0000_0001 writes 00 00 00 01.
 */
internal fun writeU32(buffer: ByteArray, offset: Int, value: Long) {
    buffer[offset] = ((value ushr 24) and 0xFF).toInt().toByte()
    buffer[offset + 1] = ((value ushr 16) and 0xFF).toInt().toByte()
    buffer[offset + 2] = ((value ushr 8) and 0xFF).toInt().toByte()
    buffer[offset + 3] = (value and 0xFF).toInt().toByte()
}

/**
 * Computes the ones'-complement sum of big-endian 16-bit words, folded and inverted: words 0xFFFF
 * and 0x0001 sum to 0x10000, fold to 0x0001 and return 0xFFFE.
 */
internal fun internetChecksum(buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    var cursor = offset
    val end = offset + length
    while (cursor + 1 < end) {
        sum += buffer.readU16(cursor).toLong()
        cursor += 2
    }
    // An odd trailing byte is padded with a zero low byte
    if (cursor < end) {
        sum += ((buffer[cursor].toInt() and 0xFF) shl 8).toLong()
    }
    // Fold carries back into the low 16 bits
    while (sum ushr 16 != 0L) {
        sum = (sum and 0xFFFF) + (sum ushr 16)
    }
    return sum.inv().toInt() and 0xFFFF
}

/**
 * Adds the IPv4 pseudo-header to the segment sum; length covers the transport header and data, and
 * the segment's own checksum field is summed as it stands, so it must be zero when computing.
 */
internal fun transportChecksum(sourceIp: Int, destinationIp: Int, protocol: Int, buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    // Pseudo-header: source, destination, protocol and segment length
    sum += (sourceIp ushr 16).toLong() and 0xFFFF
    sum += sourceIp.toLong() and 0xFFFF
    sum += (destinationIp ushr 16).toLong() and 0xFFFF
    sum += destinationIp.toLong() and 0xFFFF
    sum += protocol.toLong() and 0xFF
    sum += length.toLong() and 0xFFFF
    var cursor = offset
    val end = offset + length
    while (cursor + 1 < end) {
        sum += buffer.readU16(cursor).toLong()
        cursor += 2
    }
    if (cursor < end) {
        sum += ((buffer[cursor].toInt() and 0xFF) shl 8).toLong()
    }
    while (sum ushr 16 != 0L) {
        sum = (sum and 0xFFFF) + (sum ushr 16)
    }
    // In UDP a zero checksum field means that none was computed, and ones' complement treats
    // 0xFFFF as the same sum.
    val checksum = sum.inv().toInt() and 0xFFFF
    // A computed zero is sent as all ones
    return if (checksum != 0) checksum else 0xFFFF
}
