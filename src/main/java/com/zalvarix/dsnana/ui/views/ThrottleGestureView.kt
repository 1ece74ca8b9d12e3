/*
 * Draws a rounded touch pad and turns a held vertical drag into one of three throttle states,
 * which it reports through onThrottleChanged. Only one pointer is tracked. Its down position and
 * time are stored, and after a 160 ms hold each move is compared against them. Lifting that
 * pointer or a cancel returns to neutral. updateThrottle is the only place the state changes, so
 * listeners and redraws fire only on real transitions, and the half of the pad matching the state
 * is highlighted.
 */
package com.zalvarix.dsnana.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

class ThrottleGestureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    companion object {
        const val THROTTLE_NONE = 0
        const val THROTTLE_FORWARD = 1
        const val THROTTLE_REVERSE = 2
    }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(72, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2f
    }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(155, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 255, 255, 255)
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            13f,
            resources.displayMetrics,
        )
        isFakeBoldText = true
    }

    /**
     * Opaque white matches the initial paint colours. Setting it recolours every paint and redraws.
     */
    var controlTint: Int = Color.WHITE
        set(value) {
            field = value
            updatePaints()
            invalidate()
        }

    private val rect = RectF()

    /**
     * INVALID_POINTER_ID means no finger is tracked. initialY and downTimeMs only have meaning
     * while a pointer is tracked.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var initialY = 0f
    private var downTimeMs = 0L
    private var throttleState = THROTTLE_NONE

    var onThrottleChanged: ((Int) -> Unit)? = null

    // Keeps the tint's RGB and applies a fixed alpha per paint.
    private fun updatePaints() {
        // Worked case: a tint of 0xFF00BCD4 keeps 0x00BCD4, and the background then becomes
        // 0x4800BCD4, because 72 shifted left by 24 is 0x48000000.
        val rgb = controlTint and 0x00FFFFFF
        backgroundPaint.color = rgb or (72 shl 24)
        borderPaint.color = rgb or (120 shl 24)
        activePaint.color = rgb or (155 shl 24)
        labelPaint.color = rgb or (235 shl 24)
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is 26 dp converted to pixels, so the corners look the same across screen
        // densities.
        val radius = 26f * resources.displayMetrics.density
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
        canvas.drawRoundRect(rect, radius, radius, borderPaint)

        // Forward lights the upper half and reverse the lower half, matching the labels that say
        // drag up to go and down to brake.
        if (throttleState != THROTTLE_NONE) {
            val activeRect = RectF(rect)
            if (throttleState == THROTTLE_FORWARD) {
                activeRect.bottom = rect.centerY()
            } else {
                activeRect.top = rect.centerY()
            }
            canvas.drawRoundRect(activeRect, radius, radius, activePaint)
        }

        val centerX = rect.centerX()
        val density = resources.displayMetrics.density
        // The label offsets are in dp from the vertical centre, so the three lines sit around the
        // split between the two halves.
        canvas.drawText("HOLD + DRAG", centerX, rect.centerY() - 10f * density, labelPaint)
        canvas.drawText("UP = GO", centerX, rect.centerY() - 34f * density, labelPaint)
        canvas.drawText("DOWN = BRAKE", centerX, rect.centerY() + 30f * density, labelPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                // A second finger is passed to the default handling while one is tracked, so the
                // first finger keeps control.
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    return super.onTouchEvent(event)
                }
                val index = event.actionIndex
                activePointerId = event.getPointerId(index)
                initialY = event.getY(index)
                downTimeMs = SystemClock.elapsedRealtime()
                // Each new touch starts neutral, which reports NONE if the previous gesture ended
                // on another state.
                updateThrottle(THROTTLE_NONE)
                // Stops a scrolling parent from intercepting the gesture mid-drag, which would
                // otherwise end up as a cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex returns -1 when the tracked pointer is absent, and such a move
                // then falls through to the default handling.
                val index = event.findPointerIndex(activePointerId)
                if (index >= 0) {
                    handleMove(event.getY(index))
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                val pointerId = event.getPointerId(event.actionIndex)
                // A cancel always resets. When another finger lifts, the tracked one keeps driving
                // the throttle.
                if (event.actionMasked == MotionEvent.ACTION_CANCEL || pointerId == activePointerId) {
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    downTimeMs = 0L
                    updateThrottle(THROTTLE_NONE)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun handleMove(currentY: Float) {
        // Until 160 ms after the down, any drag counts as neutral, so a quick flick upward sends
        // nothing but NONE.
        val heldLongEnough = SystemClock.elapsedRealtime() - downTimeMs >= 160L
        if (!heldLongEnough) {
            updateThrottle(THROTTLE_NONE)
            return
        }

        val deltaY = currentY - initialY
        // For example, on a 500 px tall view the dead zone is 60 px. A drag 59 px up stays NONE,
        // 60 px up gives FORWARD, and 60 px down gives REVERSE.
        val deadZone = height * 0.12f
        val nextState = when {
            kotlin.math.abs(deltaY) < deadZone -> THROTTLE_NONE
            deltaY < 0f -> THROTTLE_FORWARD
            else -> THROTTLE_REVERSE
        }
        updateThrottle(nextState)
    }

    private fun updateThrottle(nextState: Int) {
        // Repeated moves that stay in one state return here, so listeners are not flooded and no
        // redraws are requested for them.
        if (nextState == throttleState) return
        throttleState = nextState
        onThrottleChanged?.invoke(nextState)
        invalidate()
    }
}
