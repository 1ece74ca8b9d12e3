/*
 * Draws a vertical gradient background. The shader is rebuilt on every size change because its end
 * point is the view's height, and onDraw only fills the view's bounds with that paint. The top
 * colour is read from the accent each time the shader is rebuilt.
 */
package com.zalvarix.dsnana.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvarix.dsnana.R
import com.zalvarix.dsnana.ui.theme.ThemePrefs

/**
 * Background behind the ROM list: a vertical gradient from the accent's background colour to the
 * app's dark surface.
 */
class ShaderBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // CLAMP holds the end colours past the gradient line, which here spans exactly from top to
        // bottom.
        paint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            ContextCompat.getColor(context, ThemePrefs.getAccent(context).colorBgRes),
            ContextCompat.getColor(context, R.color.surface_dark),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
