/*
 * Draws a circular thumbstick whose knob follows one finger and reports the same DIR_* bitmask as
 * the dpad, using flags declared in this class's companion. onTouchEvent claims the first pointer
 * and sends each of its positions to updateStick. updateStick clamps the knob offset to a travel
 * circle, sets a bit for each axis past a threshold, publishes the mask and invalidates. onDraw
 * only reads the knob offsets. Releasing the tracked finger, or any cancel, recentres the knob and
 * publishes 0.
 */
package com.zalvarix.dsnana.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class VirtualStickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(130, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2f
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(180, 255, 255, 255)
        style = Paint.Style.FILL
    }

    // Re-tint the stick whenever the tint changes, keeping each paint's alpha.
    var controlTint: Int = Color.WHITE
        set(value) {
            field = value
            updatePaints()
            invalidate()
        }

    /**
     * Alphas match the initial argb values (0x46 is 70, 0x82 is 130, 0xB4 is 180); only the tint's
     * RGB bits are used.
     */
    private fun updatePaints() {
        val rgb = controlTint and 0x00FFFFFF
        basePaint.color = (0x46 shl 24) or rgb
        ringPaint.color = (0x82 shl 24) or rgb
        knobPaint.color = (0xB4 shl 24) or rgb
    }

    var onDirectionChanged: ((Int) -> Unit)? = null

    private var currentDirections = 0
    /**
     * Knob position in pixels relative to the view centre, kept within maxRadius by updateStick
     * and reset to 0 on release.
     */
    private var knobOffsetX = 0f
    private var knobOffsetY = 0f
    private var activePointerId = MotionEvent.INVALID_POINTER_ID

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) * 0.5f
        val knobRadius = radius * 0.34f

        canvas.drawCircle(cx, cy, radius * 0.94f, basePaint)
        canvas.drawCircle(cx, cy, radius * 0.94f, ringPaint)
        canvas.drawCircle(cx + knobOffsetX, cy + knobOffsetY, knobRadius, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    val pointerIndex = event.actionIndex
                    activePointerId = event.getPointerId(pointerIndex)
                    updateStick(event, pointerIndex)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex >= 0) {
                    updateStick(event, pointerIndex)
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                // Only the tracked finger or a cancel resets the stick; other fingers lifting fall
                // through to super.
                if (pointerId == activePointerId || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    knobOffsetX = 0f
                    knobOffsetY = 0f
                    publishDirections(0)
                    // Needed because publishDirections here does not invalidate, and the knob has
                    // moved even when the mask was already 0.
                    invalidate()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateStick(event: MotionEvent, pointerIndex: Int) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Knob travel is 32% of the smaller side, less than the drawn circle's radius of 47%.
        val maxRadius = min(width, height) * 0.32f
        val rawX = event.getX(pointerIndex) - centerX
        val rawY = event.getY(pointerIndex) - centerY
        val distance = hypot(rawX, rawY)

        // Clamp the knob to the edge of the travel circle.
        if (distance > maxRadius && distance > 0f) {
            // Beyond the limit the knob keeps the finger's angle at radius maxRadius: on 200×200
            // (maxRadius 64), a touch 80 px right of centre puts the knob at (64, 0).
            val angle = atan2(rawY, rawX)
            knobOffsetX = cos(angle) * maxRadius
            knobOffsetY = sin(angle) * maxRadius
        } else {
            knobOffsetX = rawX
            knobOffsetY = rawY
        }

        // Threshold is 35% of travel (22.4 px on 200×200); a knob at (15, 30) sets only DOWN, and
        // one past the threshold on both axes sets two bits.
        val threshold = maxRadius * 0.35f
        var directions = 0
        if (abs(knobOffsetX) >= threshold) directions = directions or if (knobOffsetX > 0f) DIR_RIGHT else DIR_LEFT
        if (abs(knobOffsetY) >= threshold) directions = directions or if (knobOffsetY > 0f) DIR_DOWN else DIR_UP
        publishDirections(directions)
        invalidate()
    }

    /**
     * Fires the callback only on change and leaves redrawing to the callers.
     */
    private fun publishDirections(directions: Int) {
        if (directions == currentDirections) return
        currentDirections = directions
        onDirectionChanged?.invoke(directions)
    }

    companion object {
        /**
         * Each flag is a distinct single bit, so directions combine with or; RIGHT | DOWN is 5.
         */
        const val DIR_RIGHT = 1
        const val DIR_LEFT = 1 shl 1
        const val DIR_DOWN = 1 shl 2
        const val DIR_UP = 1 shl 3
    }
}
