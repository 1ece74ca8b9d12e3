/*
 * Holds one watched memory address with its editable display label and the value type used to read
 * it.
 */
package com.zalvarix.dsnana.debugger

data class WatchEntry(
    val address: Int,
    var label: String,
    val type: DebuggerBridge.ValueType
)
