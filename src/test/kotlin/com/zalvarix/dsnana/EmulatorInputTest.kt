/*
 * Checks that every input path reaches the core: on-screen buttons, the movement stick or d-pad,
 * the racing throttle, hardware controllers, tilt, and touches on the bottom screen. Each test
 * starts a game through running() and sends touch, key, motion or sensor events to the live
 * activity. It idles the main looper so posted work runs, then reads the held-button mask through
 * TestRoms.heldButtons or touch state through DebuggerBridge. Several tests also check that
 * switching control modes or hiding the controls releases what was held, so no bit stays set.
 */
package com.zalvarix.dsnana

import android.content.Context
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.ui.EmulatorActivity
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import com.zalvarix.dsnana.ui.views.NdsScreenView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EmulatorInputTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * ATGE is the default game code; the racing test passes AMCE to get the throttle layout.
     */
    private fun running(gameCode: String = "ATGE", block: (EmulatorActivity) -> Unit) =
        TestRoms.running(folder.root, gameCode, block)

    /**
     * Events use time 0 and default to the point (1, 1) inside the view; the idle lets handlers
     * posted by the touch run before any assertion.
     */
    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * The Robolectric device gets gamepad and joystick sources set by reflection, so events that
     * carry it count as controller input.
     */
    private fun gamepad(): InputDevice = ShadowInputDevice.makeInputDeviceNamed("pad").also {
        ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
    }

    @Test
    fun holdButtonsSetAndClearTheirBits() = running { activity ->
        val buttons = mapOf(R.id.btnA to 0x80, R.id.btnB to 0x40, R.id.btnX to 0x200, R.id.btnY to 0x100,
            R.id.btnL to (0x400 or 0x08), R.id.btnR to 0x800, R.id.btnSelect to 0x10, R.id.btnStart to 0x20)
        // Each button is pressed alone: down must set exactly its mask, and up must bring the mask
        // back to 0 before the next button.
        for ((id, bits) in buttons) {
            touch(activity.findViewById(id), MotionEvent.ACTION_DOWN)
            assertEquals(bits, TestRoms.heldButtons())
            touch(activity.findViewById(id), MotionEvent.ACTION_UP)
            assertEquals(0, TestRoms.heldButtons())
        }
    }

    @Test
    fun movementUsesTheStickOrTheDpadBySetting() = running { activity ->
        val stick = activity.findViewById<View>(R.id.stickMove)
        val dpad = activity.findViewById<View>(R.id.dpadMove)
        assertEquals(View.VISIBLE, stick.visibility)
        assertEquals(View.GONE, dpad.visibility)
        // Down at the stick's center and a drag to its right edge hold 0x01.
        touch(stick, MotionEvent.ACTION_DOWN, stick.width / 2f, stick.height / 2f)
        touch(stick, MotionEvent.ACTION_MOVE, stick.width.toFloat(), stick.height / 2f)
        assertEquals(0x01, TestRoms.heldButtons())
        touch(stick, MotionEvent.ACTION_UP, stick.width.toFloat(), stick.height / 2f)

        // The mode changes through preferences; the idle lets the activity react and swap the
        // stick for the d-pad.
        AppSettingsPrefs.setMovementControlMode(activity, "dpad")
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, stick.visibility)
        assertEquals(View.VISIBLE, dpad.visibility)
        // A touch at the d-pad's top middle holds 0x08.
        touch(dpad, MotionEvent.ACTION_DOWN, dpad.width / 2f, 0f)
        assertEquals(0x08, TestRoms.heldButtons())
        touch(dpad, MotionEvent.ACTION_UP, dpad.width / 2f, 0f)
        assertEquals(0, TestRoms.heldButtons())
    }

    @Test
    fun racingRomDrivesTheThrottleAndReleasesHiddenButtons() = running("AMCE") { activity ->
        val throttle = activity.findViewById<View>(R.id.throttlePad)
        assertEquals(View.VISIBLE, throttle.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.faceButtonsGroup).visibility)
        // Down at mid height, then after 200 ms a drag to the top, works the throttle, which holds
        // 0x80, the same bit as A in the button test.
        touch(throttle, MotionEvent.ACTION_DOWN, 10f, throttle.height / 2f)
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        touch(throttle, MotionEvent.ACTION_MOVE, 10f, 0f)
        assertEquals(0x80, TestRoms.heldButtons())
        touch(throttle, MotionEvent.ACTION_UP, 10f, 0f)
        assertEquals(0, TestRoms.heldButtons())

        // L also holds bit 3; a control-mode refresh in racing mode keeps only Select/Start/L/R.
        touch(activity.findViewById(R.id.btnL), MotionEvent.ACTION_DOWN)
        assertEquals(0x408, TestRoms.heldButtons())
        AppSettingsPrefs.setMovementControlMode(activity, "dpad")
        ShadowLooper.idleMainLooper()
        assertEquals(0x400, TestRoms.heldButtons())
    }

    @Test
    fun controllerKeysAndDominantAxisReachTheCoreAndHideTheControls() = running { activity ->
        touch(activity.findViewById(R.id.btnB), MotionEvent.ACTION_DOWN)
        val pad = gamepad()
        fun key(action: Int, code: Int = KeyEvent.KEYCODE_BUTTON_A) = activity.dispatchKeyEvent(KeyEvent(action, code).also { shadowOf(it).setDevice(pad) })
        key(KeyEvent.ACTION_DOWN)
        // The first controller event hides the on-screen controls and drops what they held.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.faceButtonsGroup).visibility)
        // The mask is A's 0x80 alone, without B's 0x40.
        assertEquals(0x80, TestRoms.heldButtons())
        key(KeyEvent.ACTION_UP)
        assertEquals(0, TestRoms.heldButtons())

        // Sends one joystick move with the given X and Y, then returns the mask it leaves.
        fun stick(x: Float, y: Float): Int {
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x); setAxisValue(MotionEvent.AXIS_Y, y) }
            val props = MotionEvent.PointerProperties().apply { id = 0 }
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props),
                arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
            activity.dispatchGenericMotionEvent(event.also { shadowOf(it).setDevice(pad) })
            return TestRoms.heldButtons()
        }
        // The larger axis wins: 0.6 right beats 0.3 up for 0x01, 0.9 down gives 0x04, 0.5 up beats
        // 0.3 left for 0x08, and 0.2 on both axes gives nothing.
        assertEquals(0x01, stick(0.6f, -0.3f))
        assertEquals(0x04, stick(0.2f, 0.9f))
        assertEquals(0x08, stick(-0.3f, -0.5f))
        assertEquals(0, stick(0.2f, -0.2f))
        // A held d-pad key stays held through small stick motion.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0x08, stick(0.1f, 0.1f))
    }

    @Test
    fun tiltSteersInDpadModeWithDeadZoneAndRotation() {
        // The accelerometer is registered and d-pad mode set before launch, so both are in place
        // when the screen starts.
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(sensor)
        AppSettingsPrefs.setMovementControlMode(context, "dpad")
        running { activity ->
            fun tilt(x: Float, y: Float, times: Int = 1): Int {
                repeat(times) {
                    shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, 0f)).build())
                }
                return TestRoms.heldButtons()
            }
            // An x reading of -9.8 steers to 0x01.
            assertEquals(0x01, tilt(-9.8f, 0f))
            // The filtered value decays to under 0.25: no direction.
            assertEquals(0, tilt(0f, 0f, times = 20))
            shadowOf(activity.display).setRotation(Surface.ROTATION_90)
            // After a 90-degree rotation the steering comes from the y axis: 9.8 on y now gives
            // 0x01.
            assertEquals(0x01, tilt(0f, 9.8f))
        }
    }

    @Test
    fun bottomScreenTouchesAreMappedTo256By192() = running { activity ->
        val screen = activity.findViewById<NdsScreenView>(R.id.ndsScreen)
        val bottom = ReflectionHelpers.getField<RectF>(screen, "bottomDstRect")
        // Half the width and a quarter of the height map to 256 / 2 = 128 and 192 / 4 = 48 at
        // 0x04000132 and 0x04000134; 0x04000136 reads 0 while pressed and 1 after release.
        touch(screen, MotionEvent.ACTION_DOWN, bottom.left + bottom.width() / 2, bottom.top + bottom.height() / 4)
        assertEquals(128, DebuggerBridge.readU16(0x04000132))
        assertEquals(48, DebuggerBridge.readU16(0x04000134))
        assertEquals(0, DebuggerBridge.readU16(0x04000136))
        touch(screen, MotionEvent.ACTION_UP, bottom.left + bottom.width() / 2, bottom.top + bottom.height() / 4)
        assertEquals(1, DebuggerBridge.readU16(0x04000136))
    }

    @Test
    fun aLongPressFlipEndsItsGestureSoTheNextTouchDragsNothing() {
        // Landscape is set before launch to get the layout that has the floating screen rectangle.
        RuntimeEnvironment.setQualifiers("+land")
        running { activity ->
            val screen = activity.findViewById<NdsScreenView>(R.id.ndsScreen)
            val mini = ReflectionHelpers.getField<RectF>(screen, "floatingScreenRect")
            touch(screen, MotionEvent.ACTION_DOWN, mini.centerX(), mini.centerY())
            // Held 50 ms past the long-press timeout, the press swaps the two screens.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50L, TimeUnit.MILLISECONDS)
            assertTrue(ReflectionHelpers.getField(screen, "landscapeScreensSwapped"))
            touch(screen, MotionEvent.ACTION_UP, mini.centerX(), mini.centerY())
            // mini is the view's own RectF, so comparing it with this copy after a later drag
            // shows whether that drag moved it.
            val flipped = RectF(mini)
            // The next gesture starts at the lower left and drags right; it must move nothing.
            touch(screen, MotionEvent.ACTION_DOWN, screen.width * 0.25f, screen.height * 0.9f)
            touch(screen, MotionEvent.ACTION_MOVE, screen.width * 0.5f, screen.height * 0.9f)
            assertEquals(flipped, mini)
        }
    }

    @Test
    fun hidingTheControlsReleasesHeldInput() = running { activity ->
        touch(activity.findViewById(R.id.btnA), MotionEvent.ACTION_DOWN)
        // Hiding the controls through preferences removes every control group and releases A.
        AppSettingsPrefs.setOnScreenControlsHidden(activity, true)
        ShadowLooper.idleMainLooper()
        for (id in listOf(R.id.stickMove, R.id.faceButtonsGroup, R.id.startSelectGroup, R.id.btnL, R.id.btnR))
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        assertEquals(0, TestRoms.heldButtons())
    }
}
