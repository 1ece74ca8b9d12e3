/*
 * Checks that every app setting is loaded from and written to AppSettingsPrefs, both from the full
 * settings screen and from the bottom sheet. It also checks that values reach the running core and
 * the emulator screen. Values are preset before a screen is built so each widget's starting state
 * can be checked; then the widgets are changed and the prefs read back. Upscaler and render scale
 * changes are checked inside the core through DebuggerBridge and NativeNdsEmulator. The accent
 * test follows a picked color through ThemePrefs into a new launcher screen and the emulator's
 * stick. The last test writes SharedPreferences files directly to pin down fallbacks for legacy
 * and unknown values.
 */
package com.zalvarix.dsnana

import android.content.Context
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.ui.MainActivity
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import com.zalvarix.dsnana.ui.settings.SettingsActivity
import com.zalvarix.dsnana.ui.settings.SettingsSheet
import com.zalvarix.dsnana.ui.theme.AccentColor
import com.zalvarix.dsnana.ui.theme.ThemePrefs
import com.zalvarix.dsnana.ui.views.VirtualStickView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads 32 bytes of core memory through the debugger bridge and keeps the text before the
     * first NUL, e.g. "lanczos" followed by zero bytes gives "lanczos".
     */
    private fun coreUpscaler() = String(DebuggerBridge.readBytes(0x04FFF000, 32)).substringBefore('\u0000')

    private fun select(spinner: Spinner, position: Int) {
        // Spinner selection listeners run through the main looper, so this idle lets the new
        // position reach the prefs before the caller asserts.
        spinner.setSelection(position)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsScreenShowsAndStoresEachSetting() {
        AppSettingsPrefs.setDiagnosticsOverlayEnabled(context, true)
        AppSettingsPrefs.setDsPrimaryDns(context, "8.8.8.8")
        AppSettingsPrefs.setMovementControlMode(context, "dpad")
        AppSettingsPrefs.setUpscalerMethod(context, "unknown")
        AppSettingsPrefs.setRenderScale(context, 7)
        // The settings screen is opened the way a user opens it, through the launcher's button,
        // and is built from the intent that click started.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnSettings).performClick()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        val switch = { id: Int -> activity.findViewById<SwitchMaterial>(id) }
        val spinner = { id: Int -> activity.findViewById<Spinner>(id) }

        assertTrue(switch(R.id.switchDiagnostics).isChecked)
        // Floating mini screen and auto-hide were never stored, so their checked state shows the
        // defaults; hiding the controls and live transport default to off.
        assertTrue(switch(R.id.switchFloatingMiniScreen).isChecked)
        assertFalse(switch(R.id.switchHideOnScreenControls).isChecked)
        assertTrue(switch(R.id.switchAutoHideControlsWithController).isChecked)
        assertFalse(switch(R.id.switchLiveTransport).isChecked)
        assertEquals("8.8.8.8", activity.findViewById<EditText>(R.id.etPrimaryDns).text.toString())
        // Position 1 of the movement spinner is dpad and position 0 is thumbstick, as the writes
        // below confirm.
        assertEquals(1, spinner(R.id.spinnerMovementControls).selectedItemPosition)
        // An unknown upscaler shows as the first entry, a render scale of 7 as 3x; neither is rewritten.
        assertEquals(0, spinner(R.id.spinnerUpscalerMethod).selectedItemPosition)
        assertEquals(2, spinner(R.id.spinnerRenderScale).selectedItemPosition)
        assertEquals("unknown", AppSettingsPrefs.getUpscalerMethod(activity))
        assertEquals(7, AppSettingsPrefs.getRenderScale(activity))

        switch(R.id.switchDiagnostics).performClick()
        switch(R.id.switchHideOnScreenControls).performClick()
        switch(R.id.switchAutoHideControlsWithController).performClick()
        switch(R.id.switchFloatingMiniScreen).performClick()
        switch(R.id.switchLiveTransport).performClick()
        activity.findViewById<EditText>(R.id.etPrimaryDns).setText("1.1.1.1")
        // The spaces around the address are expected to be trimmed, and text is stored as it is
        // typed, with no save step.
        activity.findViewById<EditText>(R.id.etSecondaryDns).setText(" 1.0.0.1 ")
        select(spinner(R.id.spinnerMovementControls), 0)
        // Upscaler position 3 is lanczos, and render scale position 3 is 4x.
        select(spinner(R.id.spinnerUpscalerMethod), 3)
        select(spinner(R.id.spinnerRenderScale), 3)
        assertFalse(AppSettingsPrefs.isDiagnosticsOverlayEnabled(activity))
        assertTrue(AppSettingsPrefs.isOnScreenControlsHidden(activity))
        assertFalse(AppSettingsPrefs.isAutoHideControlsWithControllerEnabled(activity))
        assertFalse(AppSettingsPrefs.isFloatingMiniScreenEnabled(activity))
        assertTrue(AppSettingsPrefs.isLiveTransportEnabled(activity))
        assertEquals("1.1.1.1", AppSettingsPrefs.getDsPrimaryDns(activity))
        assertEquals("1.0.0.1", AppSettingsPrefs.getDsSecondaryDns(activity))
        assertEquals("thumbstick", AppSettingsPrefs.getMovementControlMode(activity))
        assertEquals("lanczos", AppSettingsPrefs.getUpscalerMethod(activity))
        // The core is expected to hold the method name as well, read back from its memory.
        assertEquals("lanczos", coreUpscaler())
        // 4x is clamped to a scale of 3, stored and handed to the core.
        assertEquals(3, AppSettingsPrefs.getRenderScale(activity))
        // The framebuffer width is the scale times 256 pixels, so a scale of 3 gives 768.
        assertEquals(3 * 256, NativeNdsEmulator().getFramebufferWidth())

        // Up navigation finishes the screen.
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsSheetShowsTheSameSettingsOnAnActivity() {
        // Live transport is preset on so the sheet's switch can be seen loading from the prefs.
        AppSettingsPrefs.setLiveTransportEnabled(context, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SettingsSheet().show(activity.supportFragmentManager, "SettingsSheet")
        ShadowLooper.idleMainLooper()
        val sheet = activity.supportFragmentManager.findFragmentByTag("SettingsSheet") as SettingsSheet
        val view = sheet.requireView()
        assertTrue(view.findViewById<SwitchMaterial>(R.id.switchLiveTransport).isChecked)
        // The render scale spinner offers four entries, which fits position 3 being 4x above.
        assertEquals(4, view.findViewById<Spinner>(R.id.spinnerRenderScale).adapter.count)
        view.findViewById<SwitchMaterial>(R.id.switchDiagnostics).performClick()
        assertTrue(AppSettingsPrefs.isDiagnosticsOverlayEnabled(activity))
        // Edits in the sheet are stored at once, as on the full screen.
        view.findViewById<EditText>(R.id.etSecondaryDns).setText("9.9.9.9")
        assertEquals("9.9.9.9", AppSettingsPrefs.getDsSecondaryDns(activity))
        // Position 1 of the upscaler spinner is bilinear.
        select(view.findViewById(R.id.spinnerUpscalerMethod), 1)
        assertEquals("bilinear", AppSettingsPrefs.getUpscalerMethod(activity))
    }

    @Test
    fun runningEmulatorReactsToControllerAutoHideAndDiagnostics() {
        // Auto-hide starts off, which shows that a controller press alone does not hide the
        // controls.
        AppSettingsPrefs.setAutoHideControlsWithControllerEnabled(context, false)
        TestRoms.running(folder.root) { activity ->
            val pad = ShadowInputDevice.makeInputDeviceNamed("pad")
            // The named input device has no sources; setting mSources by reflection makes it
            // report a gamepad, so the key event below counts as controller input.
            ReflectionHelpers.setField(pad, "mSources", android.view.InputDevice.SOURCE_GAMEPAD)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A).also { shadowOf(it).setDevice(pad) })
            val face = activity.findViewById<View>(R.id.faceButtonsGroup)
            // With auto-hide off, the face buttons stay visible after controller input.
            assertEquals(View.VISIBLE, face.visibility)
            AppSettingsPrefs.setAutoHideControlsWithControllerEnabled(activity, true)
            ShadowLooper.idleMainLooper()
            // Turning auto-hide on while the game runs hides them once the looper delivers the
            // pref change, with no further key press.
            assertEquals(View.GONE, face.visibility)

            val overlay = activity.findViewById<TextView>(R.id.tvDiagnostics)
            // The overlay follows the diagnostics pref both ways while the game runs.
            assertEquals(View.GONE, overlay.visibility)
            AppSettingsPrefs.setDiagnosticsOverlayEnabled(activity, true)
            ShadowLooper.idleMainLooper()
            assertEquals(View.VISIBLE, overlay.visibility)
            AppSettingsPrefs.setDiagnosticsOverlayEnabled(activity, false)
            ShadowLooper.idleMainLooper()
            assertEquals(View.GONE, overlay.visibility)
        }
    }

    @Test
    fun accentPickerStoresTheAccentAndTheScreensUseIt() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The accent row opens the picker as a fragment tagged AccentPickerSheet, which can be
        // found only after the looper runs.
        settings.get().findViewById<View>(R.id.rowAccent).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = settings.get().supportFragmentManager.findFragmentByTag("AccentPickerSheet") as DialogFragment
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.rvColors)
        // The list is measured and laid out by hand so its rows exist as children to inspect and
        // click.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        assertEquals(6, rows.adapter!!.itemCount)
        val checked = (0 until rows.childCount).filter { rows.getChildAt(it).findViewById<ImageView>(R.id.checkIcon).visibility == View.VISIBLE }
        // Before any pick, only the first row shows the check mark.
        assertEquals(listOf(0), checked)

        // Rows are picked by the enum's ordinal, so this relies on the list showing AccentColor in
        // declaration order.
        rows.getChildAt(AccentColor.PURPLE.ordinal).findViewById<View>(R.id.colorItemRoot).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(AccentColor.PURPLE, ThemePrefs.getAccent(context))
        // Picking a color dismisses the sheet; either state is accepted because removal may still
        // be in progress.
        assertTrue(sheet.isRemoving || !sheet.isAdded)

        val purple = ContextCompat.getColor(context, R.color.accent_purple)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A launcher screen created after the pick resolves colorAccent to the stored purple, so
        // the accent is applied whenever a screen is built.
        val accent = TypedValue().also { main.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, it, true) }
        assertEquals(purple, accent.data)
        val rom = TestRoms.write(File(folder.root, "roms/Game.nds"), "ATGE")
        // The emulator screen tints its movement stick with the same accent.
        TestRoms.launch(rom).use { controller ->
            assertEquals(purple, controller.get().findViewById<VirtualStickView>(R.id.stickMove).controlTint)
        }
    }

    @Test
    fun preferenceRules() {
        val prefs = context.getSharedPreferences("dsnana_settings", Context.MODE_PRIVATE)
        // With nothing stored, the mode reads as thumbstick.
        assertEquals("thumbstick", AppSettingsPrefs.getMovementControlMode(context))
        // The legacy virtual_joystick flag set to false reads as dpad, and an unknown mode string
        // such as tilt does not change that; an explicit thumbstick then wins over the flag.
        prefs.edit().putBoolean("virtual_joystick", false).commit()
        assertEquals("dpad", AppSettingsPrefs.getMovementControlMode(context))
        prefs.edit().putString("movement_control_mode", "tilt").commit()
        assertEquals("dpad", AppSettingsPrefs.getMovementControlMode(context))
        prefs.edit().putString("movement_control_mode", "thumbstick").commit()
        assertEquals("thumbstick", AppSettingsPrefs.getMovementControlMode(context))

        // An accent name that matches no AccentColor reads as CYAN.
        context.getSharedPreferences("dsnana_theme", Context.MODE_PRIVATE).edit().putString("accent_color", "magenta").commit()
        assertEquals(AccentColor.CYAN, ThemePrefs.getAccent(context))
    }
}
