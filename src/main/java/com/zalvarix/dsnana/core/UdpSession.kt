/*
 * Relays one client UDP flow through a real socket connected to the flow's remote endpoint. The
 * engine creates one session per flow key and calls send for each client datagram. The constructor
 * starts a receive task on the engine's executor, which hands each non-empty reply back through
 * engine.emitUdpResponse. The active flag and timeoutCount are shared by the two threads: traffic
 * in either direction resets the idle count. close can be reached from send, from the loop or from
 * the engine, but its body runs once and then unregisters the session from the engine.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.utils.FileLogger
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class UdpSession(
    private val engine: UserspaceNatEngine,
    private val key: UdpFlowKey,
    protectDatagramSocket: (DatagramSocket) -> Boolean,
    executor: ExecutorService
) {
    /**
     * The socket is created unbound with a 1 s receive timeout, and the protect callback runs
     * before connect binds it.
     */
    private val socket = DatagramSocket(null).apply {
        soTimeout = 1000
        protectDatagramSocket(this)
        FileLogger.d("UserspaceNat/UDP", "UdpSession: connecting ${key.clientIp.toIpString()}:${key.clientPort} -> ${key.remoteIp.toIpString()}:${key.remotePort}")
        // Once connected, send needs no address and receive accepts datagrams only from this
        // remote. A failed connect closes the socket before the error reaches the engine.
        runCatching { connect(InetSocketAddress(ipToAddress(key.remoteIp), key.remotePort)) }.onFailure { close() }.getOrThrow()
        FileLogger.d("UserspaceNat/UDP", "UdpSession: socket connected")
    }

    /**
     * Only close clears this, and only once; send and the receive loop test it before using the
     * socket.
     */
    private val active = AtomicBoolean(true)
    /** Receive timeouts since the last datagram in either direction. */
    @Volatile
    private var timeoutCount = 0

    init {
        executor.execute { receiveLoop() }
    }

    /**
     * Returns the payload size on success and -1 when the session is closed or the send fails; an
     * IO error also closes the session, so later sends return -1 at once.
     */
    fun send(payload: ByteArray): Int {
        if (!active.get()) {
            FileLogger.d("UserspaceNat/UDP", "UdpSession.send: Session not active, dropping ${payload.size}b")
            return -1
        }
        return try {
            socket.send(DatagramPacket(payload, payload.size))
            // Outbound traffic also counts as activity, so a flow that only sends is not ended by
            // the idle limit while it keeps sending.
            timeoutCount = 0
            FileLogger.v("UserspaceNat/UDP", "UdpSession.send: Sent ${payload.size}b to ${key.remoteIp.toIpString()}:${key.remotePort}")
            payload.size
        } catch (e: IOException) {
            FileLogger.w("UserspaceNat/UDP", "UdpSession.send: IO error sending to ${key.remoteIp.toIpString()}:${key.remotePort} - ${e.message}")
            close()
            -1
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends the receive loop; the engine
     * then drops its map entry, so a later datagram for this key builds a new session.
     */
    fun close() {
        if (!active.getAndSet(false)) {
            FileLogger.d("UserspaceNat/UDP", "UdpSession.close: Session already closed")
            return
        }
        FileLogger.i("UserspaceNat/UDP", "UdpSession.close: Closing UDP session ${key.clientIp.toIpString()}:${key.clientPort} -> ${key.remoteIp.toIpString()}:${key.remotePort}")
        socket.close()
        engine.removeUdpSession(key)
    }

    private fun receiveLoop() {
        FileLogger.d("UserspaceNat/UDP", "UdpSession.receiveLoop: Starting receive loop for ${key.remoteIp.toIpString()}:${key.remotePort}")
        // Longer datagrams are cut to this size.
        val buffer = ByteArray(PacketConstants.MAX_UDP_PAYLOAD)
        while (active.get()) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                timeoutCount = 0
                if (packet.length > 0) {
                    FileLogger.v("UserspaceNat/UDP", "UdpSession.receiveLoop: Received ${packet.length}b from ${key.remoteIp.toIpString()}:${key.remotePort}")
                    // The buffer is reused by the next receive, so the payload is copied before it
                    // leaves this thread.
                    engine.emitUdpResponse(key, packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                }
            } catch (e: SocketTimeoutException) {
                // With the 1 s timeout, silence is logged about every 10 s, at counts 10, 20 and
                // so on.
                timeoutCount++
                if (timeoutCount % 10 == 0) {
                    FileLogger.v("UserspaceNat/UDP", "UdpSession.receiveLoop: Socket timeout #$timeoutCount for ${key.remoteIp.toIpString()}:${key.remotePort}")
                }
                // 30 s with no datagram either way ends an idle flow; its next datagram opens a
                // new session.
                if (timeoutCount >= 30) break
                continue
            } catch (e: IOException) {
                FileLogger.w("UserspaceNat/UDP", "UdpSession.receiveLoop: IO error receiving from ${key.remoteIp.toIpString()}:${key.remotePort} - ${e.message}")
                break
            }
        }
        FileLogger.d("UserspaceNat/UDP", "UdpSession.receiveLoop: Receive loop ended for ${key.remoteIp.toIpString()}:${key.remotePort}")
        // If send or close already closed the session, this call only logs and returns.
        close()
    }
}
