/*
 * Drives the app under Robolectric: it builds MainActivity and runs queued main-thread work.
 * Without a ROM folder it just prints the visible texts. Otherwise it answers the folder pick with
 * a tree Uri as the picker would, prints the list, opens the first ROM and waits a bounded time
 * for the emulator screen to show an FPS value.
 */
package com.zalvarix.dsnana

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.stubs.FolderDocumentsProvider
import com.zalvarix.dsnana.ui.EmulatorActivity
import com.zalvarix.dsnana.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command: launches the app's launcher screen under Robolectric (the app's host
 * here) and prints what the screen shows. With -Ddsnana.romFolder=DIR it picks that folder through
 * the folder picker (served by the stand-in documents provider), prints the listed ROMs, opens the
 * first one and prints what the emulator screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work that setup posted to the main looper, so the printed screen shows its
        // settled state.
        ShadowLooper.idleMainLooper()
        val romFolder = System.getProperty("dsnana.romFolder")?.takeIf { it.isNotBlank() }
        if (romFolder == null) {
            printScreen(main)
            return
        }
        // The returned Uri is the tree that the picker result carries back to the activity.
        val tree = FolderDocumentsProvider.serve(File(romFolder).absoluteFile)
        main.findViewById<View>(R.id.btnChooseFolder).performClick()
        // The click must have started an activity for result; that request is answered with
        // RESULT_OK and the tree Uri.
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        ShadowLooper.idleMainLooper()
        printScreen(main)
        val roms = main.findViewById<RecyclerView>(R.id.rvRoms)
        // With no visible ROM row, the run ends after printing the main screen.
        if (roms.visibility != View.VISIBLE || roms.childCount == 0) return

        roms.getChildAt(0).performClick()
        // The emulator activity is built from the exact intent that the row click started, so it
        // receives what the list passed.
        val emulator = Robolectric.buildActivity(EmulatorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val fps = emulator.get().findViewById<TextView>(R.id.tvFps)
        // Polls up to 100 times, advancing the main looper 50 ms and sleeping 20 ms of real time
        // so background work can post results. It stops once the FPS text appears or the activity
        // finishes, so it takes at most about 2 s of real time.
        repeat(100) {
            if (fps.text.isEmpty() && !emulator.get().isFinishing) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
        }
        printScreen(emulator.get())
        println("  game code: ${emulator.get().loadedGameCodeForSave}")
        // destroy moves the activity through pause, stop and destroy before the test ends.
        emulator.destroy()
    }

    private fun printScreen(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // An invisible or gone view hides its whole subtree, so the recursion stops there and none
        // of its texts are printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
