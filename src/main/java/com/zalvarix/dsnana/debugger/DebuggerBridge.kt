/*
 * Wraps the native debugger calls for memory access, value scans, breakpoints, break-hit control
 * and ARM9 register reads, and adds Kotlin helpers for typed values. Memory is handled
 * little-endian throughout: the read helpers assemble bytes low-first and writeValue splits raw
 * bits the same way. Typed values travel as raw 32-bit Int bits: parseValue turns user text into
 * bits, writeValue stores them, and formatRawBits or formatValue turn bits or memory back into
 * display text.
 */
package com.zalvarix.dsnana.debugger

object DebuggerBridge {

    /**
     * byteSize is the value's width in memory; U32 and F32 share the same 4-byte width.
     */
    enum class ValueType(val label: String, val byteSize: Int) {
        U8("u8", 1),
        U16("u16", 2),
        U32("u32", 4),
        F32("f32", 4);

        companion object {
            val all = entries.toList()
        }
    }

    enum class CompareType(val label: String) {
        EXACT("= Exact"),
        INCREASED("↑ Increased"),
        DECREASED("↓ Decreased"),
        CHANGED("≠ Changed"),
        UNCHANGED("= Unchanged"),
        GREATER("> Greater than"),
        LESS("< Less than");

        companion object {
            val all = entries.toList()
        }
    }

    // ─── Native Methods ─────────────────────────────
    external fun nativeRead(addr: Int, size: Int): ByteArray?
    external fun nativeWrite(addr: Int, data: ByteArray): Int
    external fun nativeScan(value: Int, valueType: Int): Int
    external fun nativeNextScan(value: Int, valueType: Int, compareType: Int): Int
    external fun nativeGetScanResults(limit: Int): IntArray
    external fun nativeResetScan()
    external fun nativeAddBreakpoint(addr: Int)
    external fun nativeRemoveBreakpoint(addr: Int)
    external fun nativeClearAllBreakpoints()
    external fun nativeGetBreakpoints(): IntArray
    external fun nativeIsBreakHit(): Boolean
    external fun nativeGetBreakHitAddr(): Int
    external fun nativeContinue()
    external fun nativeGetArm9Regs(): IntArray

    // ─── Memory Access ──────────────────────────────

    // Falls back to zeroed bytes when the native read fails
    fun readBytes(addr: Int, size: Int): ByteArray {
        // Because of this fallback, a failed read shows up as 0 in every typed read helper below.
        return nativeRead(addr, size) ?: ByteArray(size)
    }

    fun readU8(addr: Int): Int = readBytes(addr, 1)[0].toInt() and 0xFF

    fun readU16(addr: Int): Int {
        val b = readBytes(addr, 2)
        // Little-endian assembly, e.g. bytes 0x34, 0x12 give 0x1234.
        return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
    }

    /**
     * Returned as Long so values above 0x7FFFFFFF stay non-negative, e.g. FF FF FF FF gives
     * 4294967295.
     */
    fun readU32(addr: Int): Long {
        val b = readBytes(addr, 4)
        return (b[0].toLong() and 0xFF) or
                ((b[1].toLong() and 0xFF) shl 8) or
                ((b[2].toLong() and 0xFF) shl 16) or
                ((b[3].toLong() and 0xFF) shl 24)
    }

    /**
     * Reinterprets the 32 bits as an IEEE 754 float, e.g. bytes 00 00 80 3F give 1.0.
     */
    fun readF32(addr: Int): Float = Float.fromBits(readU32(addr).toInt())

    // Read value at address based on type
    fun formatValue(addr: Int, type: ValueType): String {
        return when (type) {
            ValueType.U8 -> "${readU8(addr)}"
            ValueType.U16 -> "${readU16(addr)}"
            ValueType.U32 -> "${readU32(addr)}"
            ValueType.F32 -> String.format("%.4f", readF32(addr))
        }
    }

    // Format a raw int based on type
    fun formatRawBits(bits: Int, type: ValueType): String {
        return when (type) {
            ValueType.U8 -> "${bits and 0xFF}"
            ValueType.U16 -> "${bits and 0xFFFF}"
            // Widening and masking keeps the value unsigned, so bits -1 print as 4294967295.
            ValueType.U32 -> "${bits.toLong() and 0xFFFFFFFFL}"
            ValueType.F32 -> String.format("%.4f", Float.fromBits(bits))
        }
    }

    // Parse user-entered value string into raw int bits
    fun parseValue(text: String, type: ValueType): Int? {
        return when (type) {
            ValueType.U8, ValueType.U16, ValueType.U32 -> {
                // Decimal is tried first, then hex with an optional 0x prefix: "10" gives 10,
                // "0x10" gives 16, "ff" gives 255. The result is truncated to Int, so "4294967295"
                // becomes -1, and null means neither form parsed.
                text.trim().toLongOrNull()?.toInt() ?: text.trim().removePrefix("0x").toLongOrNull(16)?.toInt()
            }
            // Keeps the float's IEEE bit pattern so it can pass through the same Int path as the
            // integer types.
            ValueType.F32 -> text.trim().toFloatOrNull()?.toRawBits()
        }
    }

    // Write a value to memory with byte granularity for subword types
    fun writeValue(addr: Int, rawBits: Int, type: ValueType): Int {
        // Low byte first, and only byteSize bytes are produced, so higher bits are dropped for U8
        // and U16. For example, U16 0x1234 becomes [0x34, 0x12].
        val bytes = when (type) {
            ValueType.U8 -> byteArrayOf(rawBits.toByte())
            ValueType.U16 -> byteArrayOf(rawBits.toByte(), (rawBits shr 8).toByte())
            ValueType.U32, ValueType.F32 -> byteArrayOf(
                rawBits.toByte(), (rawBits shr 8).toByte(),
                (rawBits shr 16).toByte(), (rawBits shr 24).toByte()
            )
        }
        return nativeWrite(addr, bytes)
    }
}
