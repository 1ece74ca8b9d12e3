/*
 * Builds minimal .nds files and launches them on the emulator screen for the other tests. write
 * lays out a header, a small ARM9 binary and an optional icon. launch serves the ROM's folder
 * through FolderDocumentsProvider and starts EmulatorActivity with the file's document URI.
 * running joins the two and blocks until the core reports the ROM's game code. waitFor is the
 * polling loop they share: it advances Robolectric's main looper under a wall-clock deadline.
 */
package com.zalvarix.dsnana

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.stubs.FolderDocumentsProvider
import com.zalvarix.dsnana.ui.EmulatorActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Small generated .nds files and the steps that tests share to run them. */
object TestRoms {
    const val RAM = 0x02000000
    /** A few ARM instructions, loaded by the core at the start of RAM. */
    val arm9Code = ByteArray(64) { (it * 7 + 1).toByte() }

    /**
     * A ROM with a real header: title, game code at 0x0C, unit code at 0x12, the ARM9 binary's
     * offset, entry, RAM address and size at 0x20..0x2C, and the icon offset at 0x68 (0: no icon).
     */
    fun write(file: File, gameCode: String, iconTiles: ByteArray? = null, iconPalette: ByteArray? = null): File {
        // With an icon the file is 0x640 bytes: tiles fill 0x420..0x620 and the palette fills
        // 0x620..0x640, exactly to the end. Without an icon the file is 0x240 bytes and ends right
        // after the ARM9 code.
        val iconOffset = if (iconTiles != null) 0x400 else 0
        val rom = ByteArray(if (iconTiles != null) 0x400 + 0x240 else 0x200 + arm9Code.size)
        "TESTGAME".toByteArray().copyInto(rom, 0)
        gameCode.toByteArray().copyInto(rom, 0x0C)
        // The ARM9 binary sits at file offset 0x200, and both its entry and its load address are
        // the start of RAM.
        le32(rom, 0x20, 0x200)
        le32(rom, 0x24, RAM)
        le32(rom, 0x28, RAM)
        le32(rom, 0x2C, arm9Code.size)
        le32(rom, 0x68, iconOffset)
        arm9Code.copyInto(rom, 0x200)
        // Tiles must be at most 0x200 bytes and the palette at most 0x20, or copyInto runs past
        // the end of the array.
        iconTiles?.copyInto(rom, iconOffset + 0x20)
        iconPalette?.copyInto(rom, iconOffset + 0x220)
        file.parentFile?.mkdirs()
        file.writeBytes(rom)
        return file
    }

    private fun le32(b: ByteArray, at: Int, v: Int) {
        // Little-endian, e.g. 0x02000000 is written as 00 00 00 02.
        for (i in 0..3) b[at + i] = (v ushr (8 * i)).toByte()
    }

    /** Starts the emulator screen on [rom] as the launcher does: its document URI as the intent's data. */
    fun launch(rom: File): ActivityController<EmulatorActivity> {
        // serve returns the tree URI of the ROM's folder, and the document URI under it is what
        // the launcher passes too.
        val tree = FolderDocumentsProvider.serve(rom.parentFile!!)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, EmulatorActivity::class.java).setData(FolderDocumentsProvider.documentUri(tree, rom))
        return Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup()
    }

    /** Writes a ROM with [gameCode], launches it and runs [block] once the core has loaded it. */
    fun running(folder: File, gameCode: String = "ATGE", block: (EmulatorActivity) -> Unit) {
        // The ROM is always written as roms/Game.nds, so two runs in one folder use the same file;
        // use closes the controller when the block ends or throws.
        launch(write(File(folder, "roms/Game.nds"), gameCode)).use { controller ->
            waitFor("the ROM to run") { controller.get().loadedGameCodeForSave == gameCode }
            block(controller.get())
        }
    }

    /** Runs the main looper (and the clock, 50 ms a step) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The 10 s deadline is wall-clock time. Each step moves the looper's clock by 50 ms and
        // sleeps 10 ms so that background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** The buttons that the core sees held: KEYINPUT is active-low. */
    fun heldButtons(): Int = DebuggerBridge.readU16(0x04000130).inv() and 0xFFFF
}
