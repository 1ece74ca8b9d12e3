/*
 * Giving every cell the same inset on all sides leaves neighbouring cells a full spacing apart and
 * the grid's outer edge half a spacing.
 */
package com.zalvarix.dsnana.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing around the cells of a grid: half the spacing on every side of each cell.
 */
class GridSpacingDecoration(private val spacingDp: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // dp are converted to pixels with the screen density and truncated: 8 dp at density 2.75
        // gives 22 px, so 11 px on each side.
        val half = (spacingDp * view.resources.displayMetrics.density / 2f).toInt()
        outRect.set(half, half, half, half)
    }
}
