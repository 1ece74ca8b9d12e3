/*
 * Draws a translucent plus-shaped directional pad and turns one finger's position into a bitmask
 * of the DIR_* flags from VirtualStickView's companion. onTouchEvent claims the first pointer to
 * land and follows only that pointer. updateDirections measures its offset from the view centre,
 * applies a dead zone and a dominant-axis fallback, and passes the mask to publishDirections.
 * publishDirections stores the mask, notifies onDirectionChanged only on change, and invalidates
 * so onDraw highlights the pressed arms.
 */
package com.zalvarix.dsnana.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zalvarix.dsnana.ui.views.VirtualStickView.Companion.DIR_DOWN
import com.zalvarix.dsnana.ui.views.VirtualStickView.Companion.DIR_LEFT
import com.zalvarix.dsnana.ui.views.VirtualStickView.Companion.DIR_RIGHT
import com.zalvarix.dsnana.ui.views.VirtualStickView.Companion.DIR_UP
import kotlin.math.min

class VirtualDpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(56, 255, 255, 255)
        // The dpad is a filled plus cross, not a stroked outline.
        style = Paint.Style.FILL
    }
    /**
     * Highlight for arms whose direction bit is set, drawn between the base cross and the outline.
     */
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(160, 255, 255, 255)
        style = Paint.Style.FILL
    }
    // Edge outline drawn over the filled cross.
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2f
    }
    /**
     * Fill for the square hub, drawn last so it covers where the arms meet.
     */
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(132, 255, 255, 255)
        style = Paint.Style.FILL
    }

    // Re-tint every paint together when the tint changes, keeping each paint's alpha.
    var controlTint: Int = Color.WHITE
        set(value) {
            field = value
            updatePaints()
            invalidate()
        }

    /**
     * Keeps the initial alphas (0x38 is 56, 0xA0 is 160, 0x6E is 110, 0x84 is 132) and takes only
     * the RGB bits of controlTint, so any alpha in the tint is dropped.
     */
    private fun updatePaints() {
        val rgb = controlTint and 0x00FFFFFF
        basePaint.color = (0x38 shl 24) or rgb        // tinted neutral cross
        activePaint.color = (0xA0 shl 24) or rgb      // tinted press highlight
        outlinePaint.color = (0x6E shl 24) or rgb
        centerPaint.color = (0x84 shl 24) or rgb
    }

    /**
     * Receives the new direction mask, or 0 on release, and is called only when the mask changes.
     */
    var onDirectionChanged: ((Int) -> Unit)? = null

    /**
     * Bitmask of DIR_* flags last published; 0 means nothing is pressed.
     */
    private var currentDirections = 0
    private val verticalRect = RectF()
    private val horizontalRect = RectF()
    private val centerRect = RectF()
    private val segmentRect = RectF()
    /**
     * Id of the single finger this view follows; INVALID_POINTER_ID while none is down.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // A plus cross that bridges at the centre with filled arms.
        val armWidth = size * 0.32f
        val armLength = size * 0.94f     // leaves a small gap to the pad radius
        val centerSize = size * 0.30f
        val radius = armWidth * 0.26f

        // Geometry scales with the smaller side: for a 200×200 view the arms are 64 wide and 188
        // long, the hub is 60 square and the corner radius is about 16.6.
        verticalRect.set(cx - (armWidth / 2f), cy - (armLength / 2f), cx + (armWidth / 2f), cy + (armLength / 2f))
        horizontalRect.set(cx - (armLength / 2f), cy - (armWidth / 2f), cx + (armLength / 2f), cy + (armWidth / 2f))
        centerRect.set(cx - (centerSize / 2f), cy - (centerSize / 2f), cx + (centerSize / 2f), cy + (centerSize / 2f))

        // Neutral cross, then pressed segments, then the outline on top.
        canvas.drawRoundRect(verticalRect, radius, radius, basePaint)
        canvas.drawRoundRect(horizontalRect, radius, radius, basePaint)
        drawActiveSegment(canvas, cx, cy, armWidth, armLength, centerSize, radius)
        canvas.drawRoundRect(verticalRect, radius, radius, outlinePaint)
        canvas.drawRoundRect(horizontalRect, radius, radius, outlinePaint)
        canvas.drawRoundRect(centerRect, centerSize * 0.22f, centerSize * 0.22f, centerPaint)
    }

    /**
     * Each pressed arm is filled from its outer end to the hub's edge, so the hub itself never
     * lights; on 200×200, UP covers y 6 to 70. Two bits can be set at once, for example UP and
     * RIGHT on a diagonal.
     */
    private fun drawActiveSegment(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        armWidth: Float,
        armLength: Float,
        centerSize: Float,
        radius: Float
    ) {
        if ((currentDirections and DIR_UP) != 0) {
            segmentRect.set(cx - (armWidth / 2f), cy - (armLength / 2f), cx + (armWidth / 2f), cy - (centerSize / 2f))
            canvas.drawRoundRect(segmentRect, radius, radius, activePaint)
        }
        if ((currentDirections and DIR_DOWN) != 0) {
            segmentRect.set(cx - (armWidth / 2f), cy + (centerSize / 2f), cx + (armWidth / 2f), cy + (armLength / 2f))
            canvas.drawRoundRect(segmentRect, radius, radius, activePaint)
        }
        if ((currentDirections and DIR_LEFT) != 0) {
            segmentRect.set(cx - (armLength / 2f), cy - (armWidth / 2f), cx - (centerSize / 2f), cy + (armWidth / 2f))
            canvas.drawRoundRect(segmentRect, radius, radius, activePaint)
        }
        if ((currentDirections and DIR_RIGHT) != 0) {
            segmentRect.set(cx + (centerSize / 2f), cy - (armWidth / 2f), cx + (armLength / 2f), cy + (armWidth / 2f))
            canvas.drawRoundRect(segmentRect, radius, radius, activePaint)
        }
    }

    /**
     * ACTION_DOWN must return true, or Android stops delivering the rest of the gesture to this
     * view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    val pointerIndex = event.actionIndex
                    activePointerId = event.getPointerId(pointerIndex)
                    updateDirections(event, pointerIndex)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // MOVE carries every pointer, so the tracked one is looked up by id; -1 means it
                // is gone, and the event is not consumed.
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex >= 0) {
                    updateDirections(event, pointerIndex)
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                // Lifting any other finger leaves the state alone, but CANCEL clears it whichever
                // pointer it names.
                if (pointerId == activePointerId || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    publishDirections(0)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateDirections(event: MotionEvent, pointerIndex: Int) {
        val halfSize = min(width, height) / 2f
        // A view that has not been laid out has no centre to measure from, so it reports no
        // direction and never divides by zero.
        if (halfSize <= 0f) {
            publishDirections(0)
            return
        }

        // Offsets are scaled by half the smaller side, so ±1 is the pad's edge; on 200×200 a touch
        // at (150, 150) gives dx = dy = 0.5, which passes 0.28 on both axes and yields RIGHT |
        // DOWN.
        val dx = (event.getX(pointerIndex) - (width / 2f)) / halfSize
        val dy = (event.getY(pointerIndex) - (height / 2f)) / halfSize
        val absDx = kotlin.math.abs(dx)
        val absDy = kotlin.math.abs(dy)
        val deadZone = 0.28f

        var nextDirections = 0
        if (dx >= deadZone) nextDirections = nextDirections or DIR_RIGHT
        if (dx <= -deadZone) nextDirections = nextDirections or DIR_LEFT
        if (dy >= deadZone) nextDirections = nextDirections or DIR_DOWN
        if (dy <= -deadZone) nextDirections = nextDirections or DIR_UP

        // Below the threshold but off-centre: pick the dominant axis.
        if (nextDirections == 0 && (absDx > 0.10f || absDy > 0.10f)) {
            // Ties go to the horizontal axis. At (120, 105) on 200×200, dx is 0.20 and dy is 0.05,
            // so neither passes 0.28 and RIGHT alone is chosen; within 0.10 of centre on both axes
            // the mask stays 0.
            nextDirections = if (absDx >= absDy) {
                if (dx >= 0f) DIR_RIGHT else DIR_LEFT
            } else {
                if (dy >= 0f) DIR_DOWN else DIR_UP
            }
        }

        publishDirections(nextDirections)
    }

    /**
     * Skipping unchanged masks stops MOVE events from re-firing the callback while the finger
     * stays in one zone.
     */
    private fun publishDirections(directions: Int) {
        if (currentDirections == directions) return
        currentDirections = directions
        onDirectionChanged?.invoke(directions)
        invalidate()
    }
}
