package com.zalvarix.dsnana.core

/**
 * Minimal synthetic DHCP server.
 *
 * When the emulated DS sends a DHCP DISCOVER or REQUEST, we reply with a
 * static lease: client IP 192.168.1.25, gateway/server 192.168.1.1,
 * netmask 255.255.255.0.
 */
internal object DhcpResponder {
    // Mutable so callers can override the synthetic LAN addresses.
    var clientIpBytes: ByteArray = byteArrayOf(192.toByte(), 168.toByte(), 1, 25)
    var gatewayIpBytes: ByteArray = byteArrayOf(192.toByte(), 168.toByte(), 1, 1)
    var subnetMask: ByteArray = byteArrayOf(255.toByte(), 255.toByte(), 255.toByte(), 0)
    var primaryDns: ByteArray = byteArrayOf(54, 39, 97, 122) // DNS server
    var serverIp: ByteArray = byteArrayOf(192.toByte(), 168.toByte(), 1, 1)
    /**
     * The cookie's top byte is below 0x80, so it fits a positive Int and compares directly with
     * readU32.
     */
    private const val DHCP_MAGIC_COOKIE = 0x63_82_53_63

    // DHCP message types (option 53).
    private const val DHCP_MSG_DISCOVER = 1
    private const val DHCP_MSG_OFFER = 2
    private const val DHCP_MSG_REQUEST = 3
    private const val DHCP_MSG_ACK = 5

    /**
     * Inspect [udpPayload] (the UDP payload bytes, no IP/UDP headers).
     * If it is a DHCP DISCOVER, return the OFFER payload. If it's a DHCP
     * REQUEST, return the ACK payload. Otherwise return null.
     */
    fun handle(udpPayload: ByteArray): ByteArray? {
        // A BOOTP header is 236 bytes plus the 4-byte cookie, so options start at 240.
        if (udpPayload.size < 240) return null
        if ((udpPayload[0].toInt() and 0xFF) != 1) return null // op must be 1 (BOOTREQUEST)
        val magic = readU32(udpPayload, 236)
        if (magic != DHCP_MAGIC_COOKIE) return null

        // xid at 4..7 and the 16-byte chaddr at 28..43 are echoed so the client matches the reply.
        val xid = udpPayload.copyOfRange(4, 8)
        val chaddr = udpPayload.copyOfRange(28, 44)
        var msgType = -1

        // Walk option list.
        var i = 240
        while (i < udpPayload.size) {
            val code = udpPayload[i].toInt() and 0xFF
            if (code == 255) break // end
            // Pad options are a single byte with no length.
            if (code == 0) { i++; continue }
            if (i + 1 >= udpPayload.size) break
            val len = udpPayload[i + 1].toInt() and 0xFF
            // A truncated option ends the walk; any type already seen still counts.
            if (i + 2 + len > udpPayload.size) break
            // If option 53 repeats, the last one wins.
            if (code == 53 && len >= 1) {
                msgType = udpPayload[i + 2].toInt() and 0xFF
            }
            i += 2 + len
        }

        // Only DISCOVER and REQUEST get a reply; a missing option 53 leaves -1 and returns null.
        val replyType = when (msgType) {
            DHCP_MSG_DISCOVER -> DHCP_MSG_OFFER
            DHCP_MSG_REQUEST -> DHCP_MSG_ACK
            else -> return null
        }

        return buildReply(xid, chaddr, replyType)
    }

    private fun buildReply(xid: ByteArray, chaddr: ByteArray, msgType: Int): ByteArray {
        // DHCP server reply: op=2 (BOOTREPLY), htype=1, hlen=6, hops=0, xid, secs=0, flags=0,
        // ciaddr=0 (client has none), yiaddr=client IP, siaddr=server IP, giaddr=0, chaddr (16 bytes).
        val baseLen = 300
        // Options total 46 bytes and end at 286, within 300 as long as each address array stays
        // four bytes.
        val buf = ByteArray(baseLen)
        buf[0] = 2 // BOOTREPLY
        buf[1] = 1 // htype ethernet
        buf[2] = 6 // hlen (six-byte MAC)
        buf[3] = 0 // hops
        System.arraycopy(xid, 0, buf, 4, 4) // xid
        // secs + flags left zero
        clientIpBytes.copyInto(buf, 16) // yiaddr
        serverIp.copyInto(buf, 20) // siaddr
        System.arraycopy(chaddr, 0, buf, 28, 16) // chaddr
        // magic cookie
        writeU32(buf, 236, DHCP_MAGIC_COOKIE.toLong())

        var o = 240
        fun putByte(v: Int) { buf[o++] = v.toByte() }
        fun putOption(code: Int, vararg data: Byte) {
            buf[o++] = code.toByte()
            // The length byte is the data size, so each option takes size plus two bytes.
            buf[o++] = data.size.toByte()
            for (b in data) buf[o++] = b
        }

        putOption(53, msgType.toByte())                 // message type
        putOption(54, *serverIp.copyOf())               // server identifier
        putOption(51, 0, 1, 0x51, 0x80.toByte())        // IP lease time 86400s = 1 day
        // 0xA8C0 is 43200 seconds, half the lease.
        putOption(58, 0, 0, 0xA8.toByte(), 0xC0.toByte()) // renewal time
        // 0x12750 is 75600 seconds, seven eighths of the lease.
        putOption(59, 0, 1, 0x27, 0x50)                 // rebinding time
        putOption(1, *subnetMask.copyOf())              // subnet mask
        putOption(3, *gatewayIpBytes.copyOf())          // router
        putOption(6, *primaryDns.copyOf())              // DNS
        putByte(255)                                     // end-of-options

        // The result is trimmed to the bytes written, ending at the end option.
        return buf.copyOf(o)
    }

    private fun readU32(b: ByteArray, off: Int): Int {
        return ((b[off].toInt() and 0xFF) shl 24) or
                ((b[off + 1].toInt() and 0xFF) shl 16) or
                ((b[off + 2].toInt() and 0xFF) shl 8) or
                (b[off + 3].toInt() and 0xFF)
    }

    private fun writeU32(b: ByteArray, off: Int, v: Long) {
        b[off] = ((v ushr 24) and 0xFF).toByte()
        b[off + 1] = ((v ushr 16) and 0xFF).toByte()
        b[off + 2] = ((v ushr 8) and 0xFF).toByte()
        b[off + 3] = (v and 0xFF).toByte()
    }
}
