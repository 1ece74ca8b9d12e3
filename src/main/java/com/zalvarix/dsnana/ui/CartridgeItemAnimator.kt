/*
 * Shortens DefaultItemAnimator's add, remove and move animations to 180, 120 and 180 milliseconds;
 * change animations keep the default duration.
 */
package com.zalvarix.dsnana.ui

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator of the cartridge grid: the default fades and moves, a little quicker.
 */
class CartridgeItemAnimator : DefaultItemAnimator() {
    init {
        addDuration = 180
        removeDuration = 120
        moveDuration = 180
    }
}
