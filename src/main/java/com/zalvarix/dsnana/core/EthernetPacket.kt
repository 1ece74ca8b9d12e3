package com.zalvarix.dsnana.core

internal data class EthernetPacket(
    val destinationMac: ByteArray,
    val sourceMac: ByteArray,
    val etherType: Int,
    val payload: ByteArray,
) {
    companion object {
        fun parse(frame: ByteArray): EthernetPacket? {
            // 6-byte destination, 6-byte source and a 2-byte type make the header; payload may be
            // empty.
            if (frame.size < PacketConstants.ETHERNET_HEADER_LENGTH) {
                return null
            }
            return EthernetPacket(
                destinationMac = frame.copyOfRange(0, 6),
                sourceMac = frame.copyOfRange(6, 12),
                etherType = frame.readU16(12),
                payload = frame.copyOfRange(PacketConstants.ETHERNET_HEADER_LENGTH, frame.size),
            )
        }
    }
}
