package com.zalvarix.dsnana.core

import java.net.InetAddress

private fun Int.toIpString(): String = String.format("%d.%d.%d.%d", (this ushr 24) and 0xFF, (this ushr 16) and 0xFF, (this ushr 8) and 0xFF, this and 0xFF)

private fun ipToAddress(ip: Int): InetAddress = InetAddress.getByAddress(byteArrayOf(
    ((ip ushr 24) and 0xFF).toByte(), ((ip ushr 16) and 0xFF).toByte(),
    ((ip ushr 8) and 0xFF).toByte(), (ip and 0xFF).toByte()))

private fun readU16(buffer: ByteArray, offset: Int): Int = ((buffer[offset].toInt() and 0xFF) shl 8) or (buffer[offset + 1].toInt() and 0xFF)

private fun readU32(buffer: ByteArray, offset: Int): Int =
    ((buffer[offset].toInt() and 0xFF) shl 24) or ((buffer[offset + 1].toInt() and 0xFF) shl 16) or
        ((buffer[offset + 2].toInt() and 0xFF) shl 8) or (buffer[offset + 3].toInt() and 0xFF)

/**
 * The mask keeps the value unsigned, so 0xFFFFFFFF reads as 4294967295 rather than -1.
 */
private fun readU32Long(buffer: ByteArray, offset: Int): Long = readU32(buffer, offset).toLong() and 0xFFFFFFFFL

private fun writeU16(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = ((value ushr 8) and 0xFF).toByte()
    buffer[offset + 1] = (value and 0xFF).toByte()
}

private fun writeU32(buffer: ByteArray, offset: Int, value: Long) {
    buffer[offset] = ((value ushr 24) and 0xFF).toInt().toByte()
    buffer[offset + 1] = ((value ushr 16) and 0xFF).toInt().toByte()
    buffer[offset + 2] = ((value ushr 8) and 0xFF).toInt().toByte()
    buffer[offset + 3] = (value and 0xFF).toInt().toByte()
}

/**
 * Ones'-complement sum over big-endian 16-bit words. A zero length returns 0xFFFF.
 */
private fun internetChecksum(buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    var cursor = offset
    val end = offset + length
    while (cursor + 1 < end) {
        sum += readU16(buffer, cursor).toLong()
        cursor += 2
    }
    // An odd trailing byte is padded with a zero low byte
    if (cursor < end) {
        sum += ((buffer[cursor].toInt() and 0xFF) shl 8).toLong()
    }
    // Fold carries back into the low 16 bits
    while (sum ushr 16 != 0L) {
        // Example: a sum of 0x1FFFE folds to 0xFFFE + 0x1 = 0xFFFF.
        sum = (sum and 0xFFFF) + (sum ushr 16)
    }
    return sum.inv().toInt() and 0xFFFF
}

/**
 * IPv4 pseudo-header checksum over the transport segment. The length is the whole segment, header
 * plus payload.
 */
private fun transportChecksum(sourceIp: Int, destinationIp: Int, protocol: Int, buffer: ByteArray, offset: Int, length: Int): Int {
    var sum = 0L
    // Pseudo-header: source, destination, protocol and segment length
    sum += (sourceIp ushr 16).toLong() and 0xFFFF
    sum += sourceIp.toLong() and 0xFFFF
    sum += (destinationIp ushr 16).toLong() and 0xFFFF
    sum += destinationIp.toLong() and 0xFFFF
    // The protocol occupies the low byte of a zero-padded 16-bit word.
    sum += protocol.toLong() and 0xFF
    sum += length.toLong() and 0xFFFF
    var cursor = offset
    val end = offset + length
    while (cursor + 1 < end) {
        sum += readU16(buffer, cursor).toLong()
        cursor += 2
    }
    if (cursor < end) {
        sum += ((buffer[cursor].toInt() and 0xFF) shl 8).toLong()
    }
    while (sum ushr 16 != 0L) {
        sum = (sum and 0xFFFF) + (sum ushr 16)
    }
    val checksum = sum.inv().toInt() and 0xFFFF
    // A computed zero is sent as all ones
    return if (checksum != 0) checksum else 0xFFFF
}
