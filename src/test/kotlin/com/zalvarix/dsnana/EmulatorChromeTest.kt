/*
 * Checks the emulator screen's chrome while a game runs: the pause, fast-forward, utility,
 * debugger and stop buttons, the auto-hiding control bar, the diagnostics overlay, and how the
 * game's backup is mirrored and imported. Tests start a game through TestRoms, act on its views
 * and read the core through DebuggerBridge, where ARM9 R0 serves as a frame count that rises while
 * the game runs. Private view geometry, such as the bottom screen's rectangle, is read by
 * reflection so that touches land on it.
 */
package com.zalvarix.dsnana

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.debugger.DebuggerActivity
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.ui.EmulatorActivity
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EmulatorChromeTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * R0 is read as the frame count: it must stay put while paused and climb after resume.
     */
    private fun frame() = DebuggerBridge.nativeGetArm9Regs()[0]

    /**
     * Gives the resource id Robolectric recorded for the icon's drawable, so icon swaps can be
     * compared by id.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun pauseFastForwardToggleAndStop() {
        TestRoms.running(folder.root) { activity ->
            val pauseIcon = activity.findViewById<ImageView>(R.id.icPause)

            activity.findViewById<View>(R.id.btnPause).performClick()
            assertEquals(android.R.drawable.ic_media_play, drawableId(pauseIcon))
            Thread.sleep(100) // a frame already under way finishes
            // Sampled once after the wait and again 200 ms later; equal readings mean no frame ran
            // while paused.
            val pausedAt = frame()
            Thread.sleep(200)
            assertEquals(pausedAt, frame())
            activity.findViewById<View>(R.id.btnPause).performClick()
            assertEquals(android.R.drawable.ic_media_pause, drawableId(pauseIcon))
            // More than three frames past the paused count proves the run resumed.
            TestRoms.waitFor("frames after resume") { frame() > pausedAt + 3 }

            activity.findViewById<View>(R.id.btnFastForward).performClick()
            val accent = ContextCompat.getColor(activity, R.color.accent_cyan)
            // With fast-forward on, the icon is tinted with the accent color.
            assertEquals(PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), activity.findViewById<ImageView>(R.id.icFastForward).colorFilter)

            val toggleIcon = activity.findViewById<ImageView>(R.id.icUtilityToggle)
            // The first tap shows the more icon and the second brings back the close icon, so the
            // toggle flips on each tap.
            activity.findViewById<View>(R.id.btnUtilityToggle).performClick()
            assertEquals(android.R.drawable.ic_menu_more, drawableId(toggleIcon))
            activity.findViewById<View>(R.id.btnUtilityToggle).performClick()
            assertEquals(android.R.drawable.ic_menu_close_clear_cancel, drawableId(toggleIcon))

            activity.findViewById<View>(R.id.btnDebugger).performClick()
            assertEquals(DebuggerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            // Stop finishes the screen rather than only pausing it.
            activity.findViewById<View>(R.id.btnStop).performClick()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun controlBarHidesWhilePlayingAndADoubleTapShowsIt() {
        val rom = TestRoms.write(File(folder.root, "roms/Game.nds"), "ATGE")
        TestRoms.launch(rom).use { controller ->
            val activity = controller.get()
            val bar = activity.findViewById<View>(R.id.controlBar)
            // The bar hides as INVISIBLE, which keeps its layout space.
            TestRoms.waitFor("the bar to hide") { bar.visibility == View.INVISIBLE }
            val screen = activity.findViewById<View>(R.id.ndsScreen)
            val bottom = ReflectionHelpers.getField<RectF>(screen, "bottomDstRect")
            // Two down/up pairs at the bottom screen's center make the double tap; every event
            // carries time 0.
            repeat(2) {
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                    screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bottom.centerX(), bottom.centerY(), 0))
            }
            // The 300 ms idle lets the double-tap handling finish before the bar is checked.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            assertEquals(View.VISIBLE, bar.visibility)
            // It hides again 2.5 s later while the game plays.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            assertEquals(View.INVISIBLE, bar.visibility)
        }
    }

    @Test
    fun diagnosticsOverlayShowsTheFrameStatistics() {
        // The overlay is enabled before launch so the screen reads the setting when it starts.
        AppSettingsPrefs.setDiagnosticsOverlayEnabled(context, true)
        val rom = TestRoms.write(File(folder.root, "roms/Game.nds"), "ATGE")
        TestRoms.launch(rom).use { controller ->
            val overlay = controller.get().findViewById<TextView>(R.id.tvDiagnostics)
            assertEquals(View.VISIBLE, overlay.visibility)
            TestRoms.waitFor("the diagnostics text") { overlay.text.startsWith("Frames ") }
            assertTrue(overlay.text.toString(), overlay.text.contains("hot: "))
        }
    }

    @Test
    fun backupFlushIsMirroredAndAnExistingBackupImported() {
        // The ROM's file name gives the backup name, My Game, while its game code AMYE names the
        // file imported below.
        val rom = TestRoms.write(File(folder.root, "roms/My Game.nds"), "AMYE")
        val saveDir = File(context.filesDir, "reference/save").apply { mkdirs() }
        val coreSave = ByteArray(512) { it.toByte() }
        File(saveDir, "My Game.sav").writeBytes(coreSave)
        TestRoms.launch(rom).use { controller ->
            TestRoms.waitFor("the ROM to run") { controller.get().loadedGameCodeForSave.isNotEmpty() }
        }
        // The core flushes its backup on close; the app mirrors it under the ROM's name.
        assertArrayEquals(coreSave, File(saveDir, "My Game.dsv").readBytes())
        // A flush that cannot be written is reported, not dropped.
        NativeNdsEmulator.onNativeSaveFlush(File(saveDir, "My Game.dsv/x.sav").path, coreSave)
        // The path runs through My Game.dsv, which is now a file, so the write must fail and be
        // logged as an error under the NativeNdsEmulator tag.
        assertTrue(ShadowLog.getLogsForTag("NativeNdsEmulator").any { it.type == Log.ERROR })

        // A second launch imports AMYE.sav by game code, and after close its 256 bytes have
        // replaced the mirrored backup.
        val imported = ByteArray(256) { 0x5A }
        File(saveDir, "AMYE.sav").writeBytes(imported)
        TestRoms.launch(rom).use { controller ->
            val activity: EmulatorActivity = controller.get()
            TestRoms.waitFor("the ROM to run") { activity.loadedGameCodeForSave.isNotEmpty() }
            activity.importBackupSave("AMYE", saveDir)
        }
        assertArrayEquals(imported, File(saveDir, "My Game.dsv").readBytes())
    }
}
