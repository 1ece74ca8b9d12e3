/*
 * Reads four ASCII bytes at offset 0x0C of the ROM file as the game code. A code that starts with
 * a racing prefix gives RACING, and any other code gives STANDARD.
 */
package com.zalvarix.dsnana.ui

import java.io.File
import java.io.RandomAccessFile

enum class ControlProfile { STANDARD, RACING }

data class RomProfile(val gameCode: String, val controlProfile: ControlProfile)

/**
 * Picks the on-screen control profile from the ROM header's game code. Racing titles (Mario Kart
 * DS, "AMC" plus a region letter) get the throttle pad and tilt steering.
 */
object RomProfiles {
    private val racingCodePrefixes = listOf("AMC")

    fun fromRomFile(romFile: File): RomProfile {
        val gameCode = runCatching {
            RandomAccessFile(romFile, "r").use { raf ->
                val code = ByteArray(4)
                raf.seek(0x0C)
                raf.readFully(code)
                // Trailing NUL bytes and spaces are trimmed, so a shorter code doesn't keep its
                // padding.
                String(code, Charsets.US_ASCII).trimEnd('\u0000', ' ')
            }
        }.getOrDefault("")
        val racing = racingCodePrefixes.any { gameCode.startsWith(it) }
        return RomProfile(gameCode, if (racing) ControlProfile.RACING else ControlProfile.STANDARD)
    }
}
