/*
 * Checks a ROM launch from start to finish. The file is copied into the cache under a cleaned
 * name, loaded and run, with its code in emulated RAM, its game code recorded and the client
 * address handed to DhcpResponder. A missing URI or an unusable file fails the launch with a toast
 * and leaves no backup.
 */
package com.zalvarix.dsnana

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.core.DhcpResponder
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.core.SoftApManager
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.ui.EmulatorActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class EmulatorLaunchTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun launchCopiesLoadsAndRunsTheRom() {
        val rom = TestRoms.write(File(folder.root, "roms/Test Game.nds"), "ATGE")
        TestRoms.launch(rom).use { controller ->
            val activity = controller.get()
            val fps = activity.findViewById<TextView>(R.id.tvFps)
            TestRoms.waitFor("the FPS text") { fps.text.isNotEmpty() }
            // Frames per second are shown as whole digits followed by FPS.
            assertTrue(fps.text.toString(), Regex("""\d+ FPS""").matches(fps.text))
            assertEquals("ATGE", activity.loadedGameCodeForSave)
            // The copy under cacheDir/roms keeps the display name and the exact bytes.
            assertArrayEquals(rom.readBytes(), File(activity.cacheDir, "roms/Test Game.nds").readBytes())
            assertArrayEquals(TestRoms.arm9Code, DebuggerBridge.readBytes(TestRoms.RAM, TestRoms.arm9Code.size))
            // The DHCP responder hands out the soft-AP client address, held as raw bytes.
            assertArrayEquals(InetAddress.getByName(SoftApManager.clientIp).address, DhcpResponder.clientIpBytes)
            // The stand-in counts frames in R0 and queues 1,470 samples a frame: 30 frames would
            // queue 44,100 unless the audio pump drains them.
            TestRoms.waitFor("30 frames") { DebuggerBridge.nativeGetArm9Regs()[0] > 30 }
            assertTrue(NativeNdsEmulator().getQueuedAudioSamples() < 8192)
        }
    }

    @Test
    fun missingUriAndRefusedRomFailTheLaunch() {
        // With no data URI the screen closes at once and shows the load-failed toast.
        val noUri = Robolectric.buildActivity(EmulatorActivity::class.java, Intent(context, EmulatorActivity::class.java)).setup()
        assertTrue(noUri.get().isFinishing)
        assertEquals(context.getString(R.string.rom_load_failed), ShadowToast.getTextOfLatestToast())
        // The toast record is cleared so the next check cannot pass on this first toast.
        ShadowToast.reset()

        // After a game ran and closed: 0x100 bytes are too short for a header, so the storage mode
        // falls back and the core refuses it, and its close flushes no backup of the game before.
        TestRoms.running(folder.root) {}
        val short = File(folder.root, "roms/Short.nds").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0x100)) }
        TestRoms.launch(short).use { controller ->
            TestRoms.waitFor("the launch to fail") { controller.get().isFinishing }
            assertEquals(context.getString(R.string.rom_load_failed), ShadowToast.getTextOfLatestToast())
        }
        // The refused file's name must have no backup.
        assertFalse(File(context.filesDir, "reference/save/Short.dsv").exists())
    }

    @Test
    fun romNamesAreSanitizedForTheCache() {
        val rom = TestRoms.write(File(folder.root, "roms/Game: Part <1>"), "ATGE")
        TestRoms.launch(rom).use { controller ->
            TestRoms.waitFor("the game code") { controller.get().loadedGameCodeForSave.isNotEmpty() }
            // The characters ':', '<' and '>' become '_', spaces stay, and .nds is added to a name
            // that had no extension.
            assertTrue(File(controller.get().cacheDir, "roms/Game_ Part _1_.nds").isFile)
        }
    }
}
