/*
 * Relays one client TCP flow, seen as raw segments, over a real socket to the remote host, with
 * this session acting as the server in the client's handshake. The constructor answers the SYN at
 * once and starts the connect on the executor. Once connected, data held in pendingWrites is
 * flushed and a second executor task reads the remote stream back as PSH-ACK segments.
 * handleClientSegment, connectRemote and readRemoteLoop run on different threads and share the
 * sequence counters and flags under lock. The active flag gates every path, and close shuts the
 * socket and removes the session from the engine.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.core.PacketConstants.MAX_TCP_PAYLOAD
import com.zalvarix.dsnana.core.PacketConstants.TCP_CONNECT_TIMEOUT_MS
import com.zalvarix.dsnana.core.PacketConstants.TCP_FLAG_ACK
import com.zalvarix.dsnana.core.PacketConstants.TCP_FLAG_FIN
import com.zalvarix.dsnana.core.PacketConstants.TCP_FLAG_PSH
import com.zalvarix.dsnana.core.PacketConstants.TCP_FLAG_RST
import com.zalvarix.dsnana.core.PacketConstants.TCP_FLAG_SYN
import com.zalvarix.dsnana.core.PacketConstants.UINT_MASK
import com.zalvarix.dsnana.utils.FileLogger
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class TcpSession(
    private val engine: UserspaceNatEngine,
    private val key: TcpFlowKey,
    clientSyn: TcpSegment,
    serverInitialSeq: Long,
    private val protectSocket: (Socket) -> Boolean,
    private val executor: ExecutorService
) {
    private val socket = Socket()
    /**
     * Guards the flags, sequence counters and pendingWrites; active is atomic so it can be checked
     * and cleared without this lock.
     */
    private val lock = Any()
    private val active = AtomicBoolean(true)
    /**
     * Client payloads that arrive before the remote connect finishes, written in arrival order
     * once connectRemote succeeds.
     */
    private val pendingWrites = ArrayDeque<ByteArray>()

    private var remoteConnected = false
    private var clientHandshakeComplete = false
    private var clientFinReceived = false
    private var remoteClosed = false
    private var serverFinSent = false

    /**
     * Sequence numbers are 32-bit unsigned values held in Longs and masked after each addition, so
     * 0xFFFFFFFF plus 1 wraps to 0; the client's SYN uses one number, so a SYN at 100 makes this
     * 101.
     */
    private var clientNextSeq = (clientSyn.sequenceNumber + 1L) and UINT_MASK
    private var serverSeqBase = serverInitialSeq and UINT_MASK
    /**
     * The SYN-ACK uses serverSeqBase, so the first data byte sent to the client is numbered one
     * past it.
     */
    private var serverNextSeq = (serverSeqBase + 1L) and UINT_MASK

    init {
        socket.tcpNoDelay = true
        socket.keepAlive = true
        protectSocket(socket)
        // The SYN-ACK goes out before the remote connect has finished.
        engine.emitTcpSegment(
            key,
            serverSeqBase,
            clientNextSeq,
            TCP_FLAG_SYN or TCP_FLAG_ACK,
            ByteArray(0)
        )
        // Runs off the calling thread because socket.connect blocks for up to
        // TCP_CONNECT_TIMEOUT_MS.
        executor.execute { connectRemote() }
    }

    /**
     * Handles one client segment in a fixed order: RST, retransmitted SYN, out-of-order check,
     * ACK, payload, then FIN. Segments not starting exactly at clientNextSeq are dropped with a
     * duplicate ACK, since no reordering buffer exists.
     */
    fun handleClientSegment(segment: TcpSegment) {
        synchronized(lock) {
            if (!active.get()) return

            if (segment.isRst) {
                close()
                return
            }

            // Retransmitted SYN: answer with the same SYN-ACK again
            if (segment.isSyn && segment.sequenceNumber == ((clientNextSeq - 1L) and UINT_MASK)) {
                engine.emitTcpSegment(
                    key,
                    serverSeqBase,
                    clientNextSeq,
                    TCP_FLAG_SYN or TCP_FLAG_ACK,
                    ByteArray(0)
                )
                return
            }

            // With clientNextSeq at 101, a retransmit at 90 or a segment past a gap at 150 is
            // discarded and only an ACK of 101 is sent.
            if (segment.sequenceNumber != clientNextSeq) {
                sendAckLocked()
                return
            }

            if (segment.isAck) {
                clientHandshakeComplete = true
                // serverNextSeq already counts our FIN, so an ACK equal to it means the FIN was
                // received. The session ends there once the client has sent its FIN too.
                if (serverFinSent && clientFinReceived && segment.acknowledgmentNumber == serverNextSeq) {
                    close()
                    return
                }
            }

            if (segment.payload.isNotEmpty()) {
                // Payload is acknowledged once it is written or queued, not when the remote host
                // confirms it.
                clientNextSeq = (clientNextSeq + segment.payload.size.toLong()) and UINT_MASK
                if (remoteConnected) {
                    writeToRemoteLocked(segment.payload)
                } else {
                    pendingWrites += segment.payload
                }
                sendAckLocked()
            }

            if (segment.isFin) {
                // A FIN takes one sequence number, so the ACK that follows covers it.
                clientNextSeq = (clientNextSeq + 1L) and UINT_MASK
                clientFinReceived = true
                sendAckLocked()
                // Half-close: the remote sees end of stream but can keep sending back to the
                // client. Before the connect, connectRemote does it after flushing the held data.
                if (remoteConnected) runCatching { socket.shutdownOutput() }
                // If the remote already reached end of stream, the FIN goes now, and sendFinLocked
                // then closes the session once the handshake has completed.
                if (remoteClosed) {
                    sendFinLocked()
                }
            }
        }
    }

    /**
     * Idempotent through getAndSet, and safe to call while holding lock because synchronized is
     * reentrant. Closing the socket also makes a read blocked in readRemoteLoop throw, which ends
     * that loop.
     */
    fun close() {
        if (!active.getAndSet(false)) {
            FileLogger.d("UserspaceNat/TCP", "TcpSession.close: Session already closed")
            return
        }
        FileLogger.i("UserspaceNat/TCP", "TcpSession.close: Closing TCP session ${key.clientIp.toIpString()}:${key.clientPort} -> ${key.remoteIp.toIpString()}:${key.remotePort}")
        runCatching { socket.close() }
        synchronized(lock) {
            pendingWrites.clear()
        }
        engine.removeTcpSession(key)
    }

    private fun connectRemote() {
        try {
            FileLogger.d("UserspaceNat/TCP", "TcpSession: connecting ${key.clientIp.toIpString()}:${key.clientPort} -> ${key.remoteIp.toIpString()}:${key.remotePort}")
            socket.connect(InetSocketAddress(ipToAddress(key.remoteIp), key.remotePort), TCP_CONNECT_TIMEOUT_MS)
            FileLogger.d("UserspaceNat/TCP", "TcpSession: connected to ${key.remoteIp.toIpString()}:${key.remotePort}")

            synchronized(lock) {
                // The session may have closed while the connect was blocking.
                if (!active.get()) return
                // Setting the flag and flushing under one lock hold keeps new client data from
                // being written ahead of the queued data.
                remoteConnected = true
                while (pendingWrites.isNotEmpty()) {
                    writeToRemoteLocked(pendingWrites.removeFirst())
                }
                // Carries out a half-close that handleClientSegment postponed because the client's
                // FIN arrived before the connect.
                if (clientFinReceived) runCatching { socket.shutdownOutput() }
            }

            executor.execute { readRemoteLoop() }
        } catch (error: IOException) {
            FileLogger.w("UserspaceNat/TCP", "TcpSession: connect FAILED ${key.remoteIp.toIpString()}:${key.remotePort} - ${error.message}")
            // The RST is sent only if the session is still active, so a client that already reset
            // or closed gets nothing more.
            synchronized(lock) {
                if (active.get()) {
                    engine.emitTcpSegment(
                        key,
                        serverNextSeq,
                        clientNextSeq,
                        TCP_FLAG_RST or TCP_FLAG_ACK,
                        ByteArray(0)
                    )
                }
            }
            close()
        }
    }

    /**
     * Copies remote bytes to the client until end of stream, too many errors, or close.
     */
    private fun readRemoteLoop() {
        FileLogger.d("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Starting read loop for ${key.remoteIp.toIpString()}:${key.remotePort}")
        // Each read fits one segment.
        val buffer = ByteArray(MAX_TCP_PAYLOAD)
        var consecutiveErrors = 0
        try {
            val input = socket.getInputStream()
            while (active.get()) {
                try {
                    val read = input.read(buffer)
                    if (read < 0) {
                        FileLogger.i("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Remote closed connection ${key.remoteIp.toIpString()}:${key.remotePort}")
                        synchronized(lock) {
                            remoteClosed = true
                            sendFinLocked()
                        }
                        break
                    }
                    if (read == 0) continue
                    consecutiveErrors = 0
                    val ok = synchronized(lock) {
                        if (!active.get()) return@synchronized false
                        // Copied because buffer is reused by the next read.
                        val payload = buffer.copyOf(read)
                        FileLogger.v("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Read ${read}b from ${key.remoteIp.toIpString()}:${key.remotePort}")
                        FileLogger.i("UserspaceNat/TCP", "readRemote: ${key.remoteIp.toIpString()}:${key.remotePort} ${payload.size}b")
                        engine.emitTcpSegment(
                            key,
                            serverNextSeq,
                            clientNextSeq,
                            TCP_FLAG_PSH or TCP_FLAG_ACK,
                            payload
                        )
                        // A 1000-byte read sent at 5001 moves serverNextSeq to 6001; client ACK
                        // numbers are not compared against it, so nothing is retransmitted.
                        serverNextSeq = (serverNextSeq + payload.size.toLong()) and UINT_MASK
                        true
                    }
                    if (!ok) break
                } catch (error: IOException) {
                    consecutiveErrors++
                    FileLogger.w("UserspaceNat/TCP", "TcpSession.readRemoteLoop: IO error #$consecutiveErrors reading from ${key.remoteIp.toIpString()}:${key.remotePort} - ${error.message}")
                    // Three IOExceptions in a row end the loop; any successful read resets the
                    // count.
                    if (consecutiveErrors >= 3) {
                        FileLogger.e("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Too many consecutive errors, closing connection")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.e("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Fatal error in read loop - ${e.message}")
        } finally {
            FileLogger.d("UserspaceNat/TCP", "TcpSession.readRemoteLoop: Read loop ended for ${key.remoteIp.toIpString()}:${key.remotePort}")
            // Every exit path, including break and exceptions, closes the session, except the
            // remote's end of stream: the client may still send until its own FIN.
            if (!remoteClosed) close()
        }
    }

    /**
     * Called with lock held; a failed write resets the client flow and closes the session.
     */
    private fun writeToRemoteLocked(payload: ByteArray) {
        try {
            // Each payload is examined on its own, so a Host header split across two segments is
            // left unchanged.
            val rewritten = rewriteHttpHostHeader(payload)
            FileLogger.v("UserspaceNat/TCP", "TcpSession.writeToRemoteLocked: Writing ${rewritten.size}b to ${key.remoteIp.toIpString()}:${key.remotePort}")
            FileLogger.i("UserspaceNat/TCP", "writeToRemote: ${key.remoteIp.toIpString()}:${key.remotePort} ${rewritten.size}b")
            socket.getOutputStream().write(rewritten)
            socket.getOutputStream().flush()
        } catch (error: IOException) {
            FileLogger.w("UserspaceNat/TCP", "TcpSession.writeToRemoteLocked: IO error writing to ${key.remoteIp.toIpString()}:${key.remotePort} - ${error.message}")
            engine.emitTcpSegment(
                key,
                serverNextSeq,
                clientNextSeq,
                TCP_FLAG_RST or TCP_FLAG_ACK,
                ByteArray(0)
            )
            close()
        }
    }

    // Rewrites the HTTP Host header to the numeric IPv4 address it ends with, if any.
    private fun rewriteHttpHostHeader(payload: ByteArray): ByteArray {
        val text = payload.toString(Charsets.ISO_8859_1)
        // Searching for the CRLF before the name skips the request line; 8 is the length of this
        // marker.
        val hostIdx = text.indexOf("\r\nHost: ", ignoreCase = true).takeIf { it >= 0 } ?: return payload
        val valueStart = hostIdx + 8
        val lineEnd = text.indexOf("\r\n", startIndex = valueStart).takeIf { it >= 0 } ?: return payload
        val hostValue = text.substring(valueStart, lineEnd).trim()
        val stripped = stripHostPrefix(hostValue)
        // The original array comes back untouched when no rewrite is needed.
        if (stripped == hostValue) return payload
        FileLogger.i("UserspaceNat/TCP", "rewriteHostHeader: '$hostValue' -> '$stripped'")
        val rewritten = text.substring(0, valueStart) + stripped + text.substring(lineEnd)
        return rewritten.toByteArray(Charsets.ISO_8859_1)
    }

    private fun stripHostPrefix(hostValue: String): String {
        val ipv4Pattern = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")
        var candidate = hostValue
        while (true) {
            val match = ipv4Pattern.matchEntire(candidate)
            if (match != null && match.groupValues.drop(1).all { it.toInt() in 0..255 }) return candidate
            val dot = candidate.indexOf('.').takeIf { it >= 0 } ?: return hostValue
            candidate = candidate.substring(dot + 1)
        }
    }

    /**
     * Carries no data, so serverNextSeq does not advance.
     */
    private fun sendAckLocked() {
        engine.emitTcpSegment(
            key,
            serverNextSeq,
            clientNextSeq,
            TCP_FLAG_ACK,
            ByteArray(0)
        )
    }

    /**
     * Sends the FIN at most once and advances serverNextSeq past it. It closes the session when
     * the client has also sent its FIN and completed the handshake; otherwise the ACK check in
     * handleClientSegment closes it later.
     */
    private fun sendFinLocked() {
        if (!serverFinSent) {
            engine.emitTcpSegment(
                key,
                serverNextSeq,
                clientNextSeq,
                TCP_FLAG_FIN or TCP_FLAG_ACK,
                ByteArray(0)
            )
            serverNextSeq = (serverNextSeq + 1L) and UINT_MASK
            serverFinSent = true
        }
        if (clientFinReceived && clientHandshakeComplete) {
            close()
        }
    }

}
