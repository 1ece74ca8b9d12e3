/*
 * Shows the emulator's two screens through a GLSurfaceView and turns touches on the bottom screen
 * into stylus input. recalculateLayout places the screens in one of three layouts: stacked in
 * portrait, side by side in landscape, or landscape with one large screen and a small floating one
 * that can be dragged and long-pressed to swap. It writes the rects under layoutLock, and the
 * renderer copies them under the same lock on the GL thread each frame. onTouchEvent runs the flip
 * gesture first, then the floating drag, then stylus mapping.
 */
package com.zalvarix.dsnana.ui.views

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.core.NativeNdsEmulator.Companion.SCREEN_HEIGHT
import com.zalvarix.dsnana.core.NativeNdsEmulator.Companion.SCREEN_WIDTH
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * OpenGL ES 3.0 view that draws the emulator's two RGB555 screens, converting
 * the pixel data in one fragment shader pass, and maps touches on the bottom
 * screen to NDS coordinates.
 */
class NdsScreenView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : GLSurfaceView(context, attrs) {

    /**
     * Runs on the GL thread and reads topDstRect and bottomDstRect only through copies taken under
     * layoutLock.
     */
    private val renderer = ScreenRenderer()

    // Glow color for the screen bezel; changing it triggers a redraw.
    var bezelGlowColor: Int = 0xFF00838F.toInt()
        set(value) {
            field = value
            requestRender()
        }

    /**
     * Destination rects in view pixels: topDstRect shows the upper screen and bottomDstRect the
     * touch screen, whichever of them is large or small after a flip.
     */
    private val topDstRect = RectF()
    private val bottomDstRect = RectF()
    /**
     * gapRect is non-empty only in the portrait layout, which is how onTouchEvent tells portrait
     * from the two landscape layouts.
     */
    private val gapRect = RectF()
    /**
     * The mini screen's rect in floating mode and empty otherwise; it is both the drag handle and
     * the long-press target.
     */
    private val floatingScreenRect = RectF()
    /**
     * Toggled by each completed long press and kept across recalculateLayout, so a resize keeps
     * the chosen screen large.
     */
    private var landscapeScreensSwapped = false
    /**
     * pendingFlip is true from a DOWN on the mini screen until the long-press timeout or a cancel;
     * swapTriggered stays true from the flip until that gesture's UP or CANCEL.
     */
    private var pendingFlip = false
    private var swapTriggered = false
    /**
     * Pointer and start point of the pending long press; the drag code also measures its slop from
     * pendingDownX and pendingDownY.
     */
    private var pendingPointerId = -1
    private var pendingDownX = 0f
    private var pendingDownY = 0f
    /**
     * dragPointerId is -1 when no drag is armed; draggingFloating turns true only after the finger
     * passes touchSlop.
     */
    private var dragPointerId = -1
    private var draggingFloating = false
    /**
     * Finger offset from the mini screen's top-left at DOWN, so the rect follows the finger
     * without jumping to it.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Guards the four rects, which the UI thread writes and onDrawFrame reads on the GL thread.
     */
    private val layoutLock = Any()
    private var floatingMiniScreenEnabled = true
    /**
     * Lays out again only when the floating setting actually changes; other keys are ignored.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            AppSettingsPrefs.KEY_FLOATING_MINI_SCREEN -> {
                val newValue = AppSettingsPrefs.isFloatingMiniScreenEnabled(context)
                if (newValue != floatingMiniScreenEnabled) {
                    floatingMiniScreenEnabled = newValue
                    recalculateLayout(width, height)
                    requestRender()
                }
            }
        }
    }

    /**
     * Receives a stylus position within SCREEN_WIDTH by SCREEN_HEIGHT and whether it is down;
     * releases outside the touch screen or caused by a flip send (0, 0, false).
     */
    var onTouch: ((nx: Int, ny: Int, down: Boolean) -> Unit)? = null

    /**
     * The client version must be set before setRenderer. With RENDERMODE_WHEN_DIRTY nothing draws
     * until requestRender, which submitFrame, layout changes and preference changes call.
     */
    init {
        setEGLContextClientVersion(3)
        setPreserveEGLContextOnPause(true)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /**
     * Hands the renderer the emulator and its two frame buffers; until then onDrawFrame only
     * clears the surface.
     */
    fun bindEmulator(emulator: NativeNdsEmulator) {
        renderer.bindEmulator(emulator)
        requestRender()
    }

    /**
     * Only schedules a draw; the renderer skips the upload when the emulator's frame version is
     * unchanged.
     */
    fun submitFrame() {
        requestRender()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recalculateLayout(w, h)
        requestRender()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Read again on attach because changes made while detached reached no listener; a changed
        // value lays the screens out again.
        val wasEnabled = floatingMiniScreenEnabled
        floatingMiniScreenEnabled = AppSettingsPrefs.isFloatingMiniScreenEnabled(context)
        if (floatingMiniScreenEnabled != wasEnabled) recalculateLayout(width, height)
        AppSettingsPrefs.registerListener(context, prefsListener)
    }

    override fun onDetachedFromWindow() {
        AppSettingsPrefs.unregisterListener(context, prefsListener)
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing until the view has a size. Each branch fills topDstRect and bottomDstRect and
     * sets floatingScreenRect and gapRect to mark the active layout. Any call puts a dragged mini
     * screen back at top centre.
     */
    private fun recalculateLayout(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        synchronized(layoutLock) {
            val d = resources.displayMetrics.density
            // Example with w=2000, h=1000 and density 2: compactWidth = min(680, 460) = 460, so
            // the mini screen is 414 x 310.5, under the 320 cap. The main screen is limited by
            // height to 1333.3 x 1000 at left 333.3, and the mini screen sits 32 px from the top,
            // centred.
            if (w > h && floatingMiniScreenEnabled) {
                val margin = 16f * d
                val aspect = SCREEN_WIDTH.toFloat() / SCREEN_HEIGHT
                // The mini screen's width is 90% of the smaller of a third of the view width and
                // 230 dp, and it shrinks again if its height would pass 32% of the view height.
                val compactWidth = min(w * 0.34f, 230f * d)
                var displayWidth = compactWidth * 0.9f
                var displayHeight = displayWidth / aspect
                val maxDisplayHeight = h * 0.32f
                if (displayHeight > maxDisplayHeight) {
                    displayHeight = maxDisplayHeight
                    displayWidth = displayHeight * aspect
                }
                // The main screen fills the width, or the full height when the screen aspect would
                // overflow it; the mini screen is drawn over it.
                var mainWidth = w.toFloat()
                var mainHeight = mainWidth / aspect
                if (mainHeight > h) {
                    mainHeight = h.toFloat()
                    mainWidth = mainHeight * aspect
                }
                val mainLeft = (w - mainWidth) / 2f
                val mainTop = (h - mainHeight) / 2f
                val main = RectF(mainLeft, mainTop, mainLeft + mainWidth, mainTop + mainHeight)
                val mini = RectF(
                    (w - displayWidth) / 2f,
                    margin,
                    (w + displayWidth) / 2f,
                    margin + displayHeight
                )
                // Without a flip the mini screen is the bottom (touch) screen; after one it shows
                // the top screen.
                if (landscapeScreensSwapped) {
                    topDstRect.set(mini)
                    bottomDstRect.set(main)
                } else {
                    topDstRect.set(main)
                    bottomDstRect.set(mini)
                }
                floatingScreenRect.set(mini)
                // An empty gap marks the landscape layouts for touch handling.
                gapRect.setEmpty()
            } else if (w > h) {
                val margin = 16f * d
                val aspect = SCREEN_WIDTH.toFloat() / SCREEN_HEIGHT
                val portraitGap = 8f * d
                var eachHeight = h - margin * 2f
                var eachWidth = eachHeight * aspect
                val totalWidth = eachWidth * 2f + portraitGap
                val maxTotalWidth = w - margin * 2f
                if (totalWidth > maxTotalWidth) {
                    eachWidth = (maxTotalWidth - portraitGap) / 2f
                    eachHeight = eachWidth / aspect
                }
                val startX = (w - (eachWidth * 2f + portraitGap)) / 2f
                val startY = (h - eachHeight) / 2f
                val first = RectF(startX, startY, startX + eachWidth, startY + eachHeight)
                val second = RectF(
                    startX + eachWidth + portraitGap,
                    startY,
                    startX + eachWidth + portraitGap + eachWidth,
                    startY + eachHeight
                )
                // A flip swaps which side holds the top screen. floatingScreenRect is empty here,
                // so the flip and drag gestures never start in this layout.
                if (landscapeScreensSwapped) {
                    topDstRect.set(second)
                    bottomDstRect.set(first)
                } else {
                    topDstRect.set(first)
                    bottomDstRect.set(second)
                }
                floatingScreenRect.setEmpty()
                gapRect.setEmpty()
            } else {
                val margin = 12f * d
                val gap = 8f * d
                // Example with w=1080, h=2400 and density 3: padding = max(540, 576) = 576 and the
                // available area is 1008 x 1752. That is narrower than the two-screen aspect, so
                // content is 1008 x 1512 at top 156, and each screen is 744 high with a 24 px gap.
                val extraBottomPadding = if (floatingMiniScreenEnabled) {
                    max(180f * d, h * 0.24f)
                } else 0f
                // coerceAtLeast(1f) keeps the aspect division finite on very small views.
                val availableWidth = (w - margin * 2f).coerceAtLeast(1f)
                val availableHeight =
                    (h - extraBottomPadding - margin * 2f).coerceAtLeast(1f)
                val containerAspect = availableWidth / availableHeight
                val portraitAspect = SCREEN_WIDTH.toFloat() / (SCREEN_HEIGHT * 2)
                val contentWidth: Float
                val contentHeight: Float
                if (containerAspect > portraitAspect) {
                    contentHeight = availableHeight
                    contentWidth = contentHeight * portraitAspect
                } else {
                    contentWidth = availableWidth
                    contentHeight = contentWidth / portraitAspect
                }
                val left = (w - contentWidth) / 2f
                // Centring uses availableHeight rather than h, so the content stays above the
                // reserved bottom padding.
                val top = (availableHeight - contentHeight) / 2f + margin
                val singleHeight = (contentHeight - gap) / 2f
                topDstRect.set(left, top, left + contentWidth, top + singleHeight)
                bottomDstRect.set(
                    left,
                    top + singleHeight + gap,
                    left + contentWidth,
                    top + contentHeight
                )
                floatingScreenRect.setEmpty()
                // A non-empty gapRect is the portrait marker that onTouchEvent reads.
                gapRect.set(left, top + singleHeight, left + contentWidth, top + singleHeight + gap)
            }
        }
    }

    /**
     * Every event is consumed, including ones outside both screens. Stylus mapping always targets
     * bottomDstRect, whatever its size.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val tx = event.x
        val ty = event.y

        // Must run before the drag code, because it records pendingDownX and pendingDownY on DOWN,
        // which the drag's slop check reads.
        handleLandscapeFlipGesture(event)
        // After a flip fires, the rest of that gesture is swallowed, so the held finger neither
        // drags nor touches the new layout.
        if (swapTriggered) {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                swapTriggered = false
                // The drag that the swallowed DOWN armed ends with it.
                dragPointerId = -1
                draggingFloating = false
            }
            return true
        }

        // True for both landscape layouts. In the side-by-side one floatingScreenRect is empty,
        // contains() returns false, and no drag is armed.
        val landscapeFloatingMode = synchronized(layoutLock) { gapRect.isEmpty }
        if (landscapeFloatingMode) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Arms a drag but leaves draggingFloating false, so a tap or a long press
                    // doesn't move the screen.
                    synchronized(layoutLock) {
                        if (floatingScreenRect.contains(tx, ty)) {
                            dragPointerId = event.getPointerId(event.actionIndex)
                            dragOffsetX = tx - floatingScreenRect.left
                            dragOffsetY = ty - floatingScreenRect.top
                            draggingFloating = false
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragPointerId != -1) {
                        // Resolve this pointer's own index so a second finger coming
                        // down can never make us read another pointer's coordinates.
                        val dragIndex = event.findPointerIndex(dragPointerId)
                        if (dragIndex >= 0) {
                            val dragX = event.getX(dragIndex)
                            val dragY = event.getY(dragIndex)
                            // Example: with a slop of 16 px, a finger 20 px right of its DOWN
                            // point starts the drag and cancels the pending flip, so one gesture
                            // can't both drag and swap.
                            val moved = abs(dragX - pendingDownX) > touchSlop ||
                                abs(dragY - pendingDownY) > touchSlop
                            if (!draggingFloating && moved) {
                                draggingFloating = true
                                cancelPendingFlip()
                            }
                            if (draggingFloating) {
                                synchronized(layoutLock) {
                                    val rectWidth = floatingScreenRect.width()
                                    val rectHeight = floatingScreenRect.height()
                                    // Keeps the finger's offset into the rect and clamps the rect
                                    // inside the view; only the rect now shown as the mini screen
                                    // moves.
                                    var left = dragX - dragOffsetX
                                    var top = dragY - dragOffsetY
                                    left = left.coerceIn(0f, (width - rectWidth).toFloat())
                                    top = top.coerceIn(0f, (height - rectHeight).toFloat())
                                    floatingScreenRect.set(
                                        left,
                                        top,
                                        left + rectWidth,
                                        top + rectHeight
                                    )
                                    if (landscapeScreensSwapped) {
                                        topDstRect.set(floatingScreenRect)
                                    } else {
                                        bottomDstRect.set(floatingScreenRect)
                                    }
                                }
                                requestRender()
                            }
                        }
                    }
                }
                // Ends the drag; the mini screen stays where it was left until the next
                // recalculateLayout.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    dragPointerId = -1
                    draggingFloating = false
                }
            }
        }

        // A copy taken under layoutLock, so the contains() check and the mapping below see the
        // same rect.
        val activeDst = synchronized(layoutLock) { RectF(bottomDstRect) }
        if (!activeDst.contains(tx, ty)) {
            // Release the stylus when a touch ends outside the touch screen.
            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                onTouch?.invoke(0, 0, false)
            }
            return true
        }

        // The touch screen is always bottomDstRect, even when a flip has made it the large one. A
        // touch halfway across maps to 128. The clamp keeps values within the 256x192 screen.
        val nx = ((tx - activeDst.left) / activeDst.width() * SCREEN_WIDTH).toInt().coerceIn(0, SCREEN_WIDTH - 1)
        val ny = ((ty - activeDst.top) / activeDst.height() * SCREEN_HEIGHT).toInt().coerceIn(0, SCREEN_HEIGHT - 1)
        // DOWN and MOVE press the stylus at the mapped point, and UP and CANCEL release it there.
        // The raw action is compared, so pointer-down and pointer-up of extra fingers send
        // nothing.
        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> onTouch?.invoke(nx, ny, true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> onTouch?.invoke(nx, ny, false)
        }
        return true
    }

    /**
     * Arms a flip when a landscape gesture starts on the mini screen. It cancels the flip if the
     * tracked finger moves past touchSlop, leaves the mini screen, lifts or disappears. In
     * portrait every event cancels a pending flip.
     */
    private fun handleLandscapeFlipGesture(event: MotionEvent) {
        val isLandscape = width > height
        if (!isLandscape) {
            cancelPendingFlip()
            return
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val startedOnFloating = synchronized(layoutLock) {
                    floatingScreenRect.contains(event.x, event.y)
                }
                if (startedOnFloating) {
                    pendingFlip = true
                    swapTriggered = false
                    // Track only the pointer that started the long press so a second
                    // finger moving elsewhere can't cancel or fire the flip.
                    pendingPointerId = event.getPointerId(0)
                    pendingDownX = event.x
                    pendingDownY = event.y
                    removeCallbacks(flipRunnable)
                    // removeCallbacks comes first so a repeated DOWN never leaves two timers
                    // queued; the delay is the platform long-press timeout.
                    postDelayed(flipRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                } else {
                    cancelPendingFlip()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!pendingFlip) return
                // An index of -1 means the tracked pointer is gone from this event, which cancels
                // the flip.
                val pendingIndex = event.findPointerIndex(pendingPointerId)
                if (pendingIndex < 0) {
                    cancelPendingFlip()
                    return
                }
                val tx = event.getX(pendingIndex)
                val ty = event.getY(pendingIndex)
                val stillOnFloating = synchronized(layoutLock) {
                    floatingScreenRect.contains(tx, ty)
                }
                val moved = abs(tx - pendingDownX) > touchSlop ||
                    abs(ty - pendingDownY) > touchSlop
                if (moved || !stillOnFloating) {
                    cancelPendingFlip()
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> cancelPendingFlip()
        }
    }

    /**
     * Leaves pendingDownX and pendingDownY unchanged, because the drag code still measures from
     * them.
     */
    private fun cancelPendingFlip() {
        pendingFlip = false
        pendingPointerId = -1
        removeCallbacks(flipRunnable)
    }

    /**
     * Runs on the UI thread after the long-press timeout. It checks pendingFlip and orientation
     * again in case either changed before it ran, and the rebuilt layout puts the mini screen back
     * at top centre.
     */
    private val flipRunnable = Runnable {
        if (pendingFlip && width > height) {
            landscapeScreensSwapped = !landscapeScreensSwapped
            swapTriggered = true
            pendingFlip = false
            // Cancel any in-progress stylus stroke before the layout moves.
            onTouch?.invoke(0, 0, false)
            recalculateLayout(width, height)
            requestRender()
        }
    }

    /**
     * Works entirely on the GL thread. onSurfaceCreated builds the program and textures,
     * onSurfaceChanged sets the viewport, and onDrawFrame uploads a new frame when the version has
     * changed and then draws both screens.
     */
    private inner class ScreenRenderer : GLSurfaceView.Renderer {
        private var emulator: NativeNdsEmulator? = null
        private var topBuffer: ByteBuffer? = null
        private var bottomBuffer: ByteBuffer? = null
        /**
         * One texture, width and height per screen, with index 0 for the top screen and 1 for the
         * bottom. A width or height of 0 means no storage yet, and that screen isn't drawn.
         */
        private val textures = IntArray(2)
        private val textureWidths = IntArray(2)
        private val textureHeights = IntArray(2)
        private var program = 0
        private var positionHandle = 0
        private var texCoordHandle = 0
        private var textureHandle = 0
        /**
         * 64 bytes: four vertices of x, y, u, v floats at 16 bytes each, rewritten for each screen
         * drawn.
         */
        private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        /**
         * Version of the last uploaded frame; -1 forces an upload on the next draw.
         */
        private var frameVersion = -1L
        /**
         * Start at 1 so drawScreen never divides by zero before onSurfaceChanged runs.
         */
        private var surfaceWidth = 1
        private var surfaceHeight = 1

        /**
         * The buffers are fetched once here; uploadTexture reads them later while the emulator's
         * video lock is held.
         */
        fun bindEmulator(emulator: NativeNdsEmulator) {
            this.emulator = emulator
            topBuffer = emulator.getTopFrameBuffer()
            bottomBuffer = emulator.getBottomFrameBuffer()
        }

        override fun onSurfaceCreated(gl: javax.microedition.khronos.opengles.GL10?, config: javax.microedition.khronos.egl.EGLConfig?) {
            GLES30.glClearColor(0.05f, 0.05f, 0.06f, 1f)
            GLES30.glDisable(GLES30.GL_BLEND)
            GLES30.glDisable(GLES30.GL_DITHER)
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
            positionHandle = GLES30.glGetAttribLocation(program, "aPosition")
            texCoordHandle = GLES30.glGetAttribLocation(program, "aTexCoord")
            textureHandle = GLES30.glGetUniformLocation(program, "uTexture")

            // A new context has new textures with no storage yet, so sizes and the frame version
            // are forgotten and the next frame allocates and uploads both screens again.
            textureWidths.fill(0)
            textureHeights.fill(0)
            frameVersion = -1L
            GLES30.glGenTextures(textures.size, textures, 0)
            // Integer textures can't be sampled with linear filtering in GLES 3.0, so NEAREST is
            // needed for the usampler2D to return texels; clamping stops edge texels from
            // wrapping.
            for (texture in textures) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
                GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_MIN_FILTER,
                    GLES30.GL_NEAREST
                )
                GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_MAG_FILTER,
                    GLES30.GL_NEAREST
                )
                GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_WRAP_S,
                    GLES30.GL_CLAMP_TO_EDGE
                )
                GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_WRAP_T,
                    GLES30.GL_CLAMP_TO_EDGE
                )
            }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }

        override fun onSurfaceChanged(gl: javax.microedition.khronos.opengles.GL10?, width: Int, height: Int) {
            // Clamped to 1 because drawScreen divides by these sizes.
            surfaceWidth = width.coerceAtLeast(1)
            surfaceHeight = height.coerceAtLeast(1)
            GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight)
        }

        override fun onDrawFrame(gl: javax.microedition.khronos.opengles.GL10?) {
            // The clear paints the background around and between the screens.
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            uploadLatestFrame()
            GLES30.glUseProgram(program)
            GLES30.glUniform1i(textureHandle, 0)
            val top: RectF
            val bottom: RectF
            // Both copies are taken under one lock, so the two rects come from the same layout
            // even if the UI thread recalculates during the frame.
            synchronized(layoutLock) {
                top = RectF(topDstRect)
                bottom = RectF(bottomDstRect)
            }
            drawScreen(0, top)
            drawScreen(1, bottom)
        }

        /**
         * lockVideoBuffer returns the current frame version. The finally block unlocks on every
         * path, including the early return for an unchanged version, and frameVersion advances
         * only after both screens are uploaded.
         */
        private fun uploadLatestFrame() {
            val source = emulator ?: return
            val version = source.lockVideoBuffer()
            try {
                if (version == frameVersion) return
                uploadTexture(0, source.getPublishedFrameWidth(0), source.getPublishedFrameHeight(0), topBuffer)
                uploadTexture(1, source.getPublishedFrameWidth(1), source.getPublishedFrameHeight(1), bottomBuffer)
                frameVersion = version
            } finally {
                source.unlockVideoBuffer()
            }
        }

        /**
         * Stores each RGB555 pixel as one 16-bit unsigned integer texel (GL_R16UI), which the
         * fragment shader decodes. Storage is reallocated only when the size changes; later frames
         * overwrite it with glTexSubImage2D.
         */
        private fun uploadTexture(index: Int, width: Int, height: Int, buffer: ByteBuffer?) {
            // A missing buffer or an empty size zeroes the recorded size, so drawScreen skips this
            // screen.
            if (buffer == null || width <= 0 || height <= 0) {
                textureWidths[index] = 0
                textureHeights[index] = 0
                return
            }

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[index])
            // Alignment 1 because each row is width*2 bytes, which need not be a multiple of 4.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
            if (textureWidths[index] != width || textureHeights[index] != height) {
                textureWidths[index] = width
                textureHeights[index] = height
                GLES30.glTexImage2D(
                    GLES30.GL_TEXTURE_2D,
                    0,
                    GLES30.GL_R16UI,
                    width,
                    height,
                    0,
                    GLES30.GL_RED_INTEGER,
                    GLES30.GL_UNSIGNED_SHORT,
                    null
                )
            }

            buffer.position(0)
            // Example: 256 x 192 at two bytes a pixel limits the upload to 98304 bytes.
            buffer.limit(width * height * 2)
            GLES30.glTexSubImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GLES30.GL_RED_INTEGER,
                GLES30.GL_UNSIGNED_SHORT,
                buffer
            )
            // clear() resets only position and limit, not the pixel data, ready for the next
            // upload.
            buffer.clear()
        }

        /**
         * Skips a screen with no uploaded texture, then maps the rect from view pixels to clip
         * space. Example: surfaceWidth 2000 and dst.left 333.3 give -0.667. The y axis is inverted
         * because view y grows downward.
         */
        private fun drawScreen(index: Int, dst: RectF) {
            if (textureWidths[index] <= 0 || textureHeights[index] <= 0) return

            val left = dst.left / surfaceWidth * 2f - 1f
            val right = dst.right / surfaceWidth * 2f - 1f
            val top = 1f - dst.top / surfaceHeight * 2f
            val bottom = 1f - dst.bottom / surfaceHeight * 2f
            vertexBuffer.position(0)
            // Strip order is top-left, bottom-left, top-right, bottom-right. v is 1 at the top,
            // and the vertex shader's flip turns it into 0, so the buffer's first row is drawn at
            // the top.
            vertexBuffer.put(floatArrayOf(
                left, top, 0f, 1f,
                left, bottom, 0f, 0f,
                right, top, 1f, 1f,
                right, bottom, 1f, 0f
            ))
            vertexBuffer.position(0)

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[index])
            vertexBuffer.position(0)
            GLES30.glVertexAttribPointer(
                positionHandle, 2, GLES30.GL_FLOAT, false, 16, vertexBuffer
            )
            GLES30.glEnableVertexAttribArray(positionHandle)
            // An offset of two floats points the texcoord attribute at u and v within the same
            // 16-byte stride.
            vertexBuffer.position(2)
            GLES30.glVertexAttribPointer(
                texCoordHandle, 2, GLES30.GL_FLOAT, false, 16, vertexBuffer
            )
            GLES30.glEnableVertexAttribArray(texCoordHandle)
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }

        /**
         * The shaders are deleted after linking either way, and deletion is deferred while they
         * stay attached. A link or compile failure throws on the GL thread with the driver log.
         */
        private fun createProgram(vertexCode: String, fragmentCode: String): Int {
            val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexCode)
            val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentCode)
            val program = GLES30.glCreateProgram()
            GLES30.glAttachShader(program, vertexShader)
            GLES30.glAttachShader(program, fragmentShader)
            GLES30.glLinkProgram(program)
            val result = IntArray(1)
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, result, 0)
            if (result[0] == 0) {
                val log = GLES30.glGetProgramInfoLog(program)
                GLES30.glDeleteProgram(program)
                GLES30.glDeleteShader(vertexShader)
                GLES30.glDeleteShader(fragmentShader)
                throw IllegalStateException("Failed to link NDS screen program: $log")
            }
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            return program
        }

        private fun compileShader(type: Int, code: String): Int {
            val shader = GLES30.glCreateShader(type)
            GLES30.glShaderSource(shader, code)
            GLES30.glCompileShader(shader)
            val result = IntArray(1)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, result, 0)
            if (result[0] == 0) {
                val log = GLES30.glGetShaderInfoLog(shader)
                GLES30.glDeleteShader(shader)
                throw IllegalStateException("Failed to compile shader: $log")
            }
            return shader
        }
    }

    companion object {
        private const val VERTEX_SHADER = """
            #version 300 es
            in vec2 aPosition;
            in vec2 aTexCoord;
            out vec2 vTexCoord;

            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                // The native frame only needs a vertical flip.
                vTexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
            }
        """

        /**
         * Unpacks bits 0-4 as red, 5-9 as green and 10-14 as blue, ignoring bit 15. Green is
         * widened to 6 bits by appending its own top bit: a green field of 16 becomes 33/63, about
         * 0.52.
         */
        private const val FRAGMENT_SHADER = """
            #version 300 es
            precision highp float;
            precision highp usampler2D;

            uniform usampler2D uTexture;
            in vec2 vTexCoord;
            out vec4 fragColor;

            void main() {
                uint pixel = texture(uTexture, vTexCoord).r;
                float red = float(pixel & 31u) / 31.0;
                float green = float((((pixel >> 5u) & 31u) << 1u) | ((pixel >> 9u) & 1u)) / 63.0;
                float blue = float((pixel >> 10u) & 31u) / 31.0;
                fragColor = vec4(red, green, blue, 1.0);
            }
        """
    }
}
