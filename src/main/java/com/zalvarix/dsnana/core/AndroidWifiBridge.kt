/*
 * Shuttles packets between native callers and an optional transport that can be replaced at
 * runtime. Sends are copied into an outgoing queue and also handed to the transport if one is
 * installed. Reads try the transport first and then fall back to packets injected with
 * enqueueIncomingPacket.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.utils.FileLogger
import java.net.SocketException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * Packet shuttle between the native core and an installable transport.
 *
 * The bridge never opens host sockets itself; transports can be swapped at
 * runtime via [installTransport].
 */
internal object AndroidWifiBridge {
    private const val TAG = "AndroidWifiBridge"
    private val logger = FileLogger

    /**
     * isAvailable defaults to true, and shutdown is called when the transport is replaced or when
     * the bridge shuts down.
     */
    interface PacketTransport {
        val isAvailable: Boolean get() = true
        fun recvPacket(maxLen: Int): ByteArray?
        @Throws(SocketException::class)
        fun sendPacket(packet: ByteArray): Int
        fun shutdown() {}
    }

    private val incomingPackets = ConcurrentLinkedQueue<ByteArray>()
    private val outgoingPackets = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Always swapped with getAndSet, so whoever removes a transport is the one that calls its
     * shutdown.
     */
    private val transportRef = AtomicReference<PacketTransport?>(null)

    @JvmStatic
    @Synchronized
    fun initialize() {
        // Any installed transport stays in place; only queued packets are discarded.
        incomingPackets.clear()
        outgoingPackets.clear()
    }

    @JvmStatic
    @Synchronized
    fun shutdown() {
        incomingPackets.clear()
        outgoingPackets.clear()
        transportRef.getAndSet(null)?.shutdown()
    }

    @JvmStatic
    fun isAvailable(): Boolean {
        val t = transportRef.get()
        val avail = t?.isAvailable == true
        val tname = t?.javaClass?.simpleName ?: "null"
        logger.v(TAG, "isAvailable: transport=$tname avail=$avail")
        return avail
    }

    @JvmStatic
    @Throws(java.net.SocketException::class)
    fun sendPacket(packet: ByteArray): Int {
        if (packet.isEmpty()) {
            return 0
        }

        // The copy is queued on every non-empty send, with or without a transport, and stays
        // queued until pollOutgoingPacket removes it.
        val packetCopy = packet.copyOf()
        outgoingPackets.offer(packetCopy)

        val transport = transportRef.get()
        if (transport == null) {
            logger.w(TAG, "sendPacket: NO TRANSPORT installed, dropping ${packet.size}b")
            // Reports the full length as sent even though no transport received it.
            return packetCopy.size
        }

        logger.v(TAG, "sendPacket: forwarding ${packet.size}b to ${transport.javaClass.simpleName}")
        return transport.sendPacket(packetCopy)
    }

    @JvmStatic
    fun recvPacket(maxLen: Int): ByteArray? {
        if (maxLen <= 0) {
            return null
        }

        // A transport packet takes priority; the injected queue is read only when there is no
        // transport or it returns null.
        transportRef.get()?.recvPacket(maxLen)?.let { transportPacket ->
            return transportPacket.limitTo(maxLen)
        }

        incomingPackets.poll()?.let { packet ->
            return packet.limitTo(maxLen)
        }

        return null
    }

    fun installTransport(transport: PacketTransport?) {
        val old = transportRef.getAndSet(transport)
        logger.i(TAG, "installTransport: old=${old?.javaClass?.simpleName ?: "null"} new=${transport?.javaClass?.simpleName ?: "null"}")
        old?.shutdown()
    }

    fun enqueueIncomingPacket(packet: ByteArray) {
        if (packet.isNotEmpty()) {
            incomingPackets.offer(packet.copyOf())
        }
    }

    fun pollOutgoingPacket(maxLen: Int = Int.MAX_VALUE): ByteArray? {
        if (maxLen <= 0) {
            return null
        }

        return outgoingPackets.poll()?.limitTo(maxLen)
    }

    private fun ByteArray.limitTo(maxLen: Int): ByteArray {
        // A 1500-byte packet with maxLen 512 becomes a new 512-byte copy, while arrays that
        // already fit are returned unchanged.
        return if (size <= maxLen) this else copyOf(maxLen)
    }
}
