/*
 * Process-wide singleton holding a mutable watch list and a pending jump address.
 */
package com.zalvarix.dsnana.debugger

object DebuggerState {
    val watchList: MutableList<WatchEntry> = mutableListOf()
    var jumpToAddress: Int? = null
}
