/*
 * Shows the memory watches kept in DebuggerState.watchList and lets the user add, delete and
 * rename them. The fragment and its nested adapter both change that one shared list in place, so
 * each change is followed by a matching adapter notify call. While the fragment is resumed, a
 * main-thread runnable rebinds every row at a fixed interval, and each bind reads a fresh value
 * through DebuggerBridge.formatValue. New entries come from a dialog that parses a hex address and
 * picks a type from DebuggerBridge.ValueType.all.
 */
package com.zalvarix.dsnana.debugger

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvarix.dsnana.R

class WatchFragment : Fragment() {

    private lateinit var adapter: WatchAdapter
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread where adapter
     * notifications are allowed.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 5fps refresh of the displayed values
    private val refreshRunnable = object : Runnable {
        override fun run() {
            adapter.notifyDataSetChanged()
            // The runnable reposts itself, so the chain only stops when onPause removes it.
            handler.postDelayed(this, 200L)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_dbg_watch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rv     = view.findViewById<RecyclerView>(R.id.rvWatch)
        val btnAdd = view.findViewById<Button>(R.id.btnAddWatch)

        // The adapter gets the shared list itself, not a copy, so removals here are visible to it
        // at once.
        adapter = WatchAdapter(DebuggerState.watchList) { pos ->
            DebuggerState.watchList.removeAt(pos)
            adapter.notifyItemRemoved(pos)
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        btnAdd.setOnClickListener { showAddDialog() }
    }

    override fun onResume() {
        super.onResume()
        // onViewCreated runs before onResume, so the lateinit adapter is set before the first run;
        // onPause cancels the chain, so each resume starts just one.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun showAddDialog() {
        val types = DebuggerBridge.ValueType.all
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }

        val etAddr  = EditText(requireContext()).apply { hint = "Address (e.g. 0x02001234)"; textSize = 13f }
        val etLabel = EditText(requireContext()).apply { hint = "Label (optional)"; textSize = 13f }
        val spinner = Spinner(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                types.map { it.label })
            // Preselects the third entry of ValueType.all, which assumes that list has at least
            // three types.
            setSelection(2)
        }

        layout.addView(etAddr)
        layout.addView(etLabel)
        layout.addView(spinner)

        AlertDialog.Builder(requireContext())
            .setTitle("Add Watch")
            .setView(layout)
            .setPositiveButton("Add") { _, _ ->
                val addr = etAddr.text.toString().trim()
                    .removePrefix("0x").removePrefix("0X")
                    .toLongOrNull(16)?.toInt() ?: return@setPositiveButton
                // A blank label falls back to the padded hex address, e.g. "0x02001234".
                val label = etLabel.text.toString().ifBlank { "0x%08X".format(addr) }
                // The spinner items were built from types in the same order, so the selected
                // position indexes types directly.
                DebuggerState.watchList.add(WatchEntry(addr, label, types[spinner.selectedItemPosition]))
                // add appends, so the new row is always the last index.
                adapter.notifyItemInserted(DebuggerState.watchList.size - 1)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    private class WatchAdapter(
        private val list: MutableList<WatchEntry>,
        private val onDelete: (Int) -> Unit
    ) : RecyclerView.Adapter<WatchAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvLabel:  TextView = v.findViewById(R.id.tvWatchLabel)
            val tvAddr:   TextView = v.findViewById(R.id.tvWatchAddr)
            val tvValue:  TextView = v.findViewById(R.id.tvWatchValue)
            val tvDelete: TextView = v.findViewById(R.id.tvWatchDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_dbg_watch, parent, false))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val e = list[pos]
            h.tvLabel.text  = e.label
            // %08X pads to eight digits, so address 0x1234 shows as "0x00001234".
            h.tvAddr.text   = "0x%08X  [${e.type.label}]".format(e.address)
            h.tvValue.text  = try {
                // Any exception while reading or formatting the value shows "??" instead of
                // breaking the bind.
                DebuggerBridge.formatValue(e.address, e.type)
            } catch (_: Exception) { "??" }

            // Reads the position at click time, since earlier removals shift rows without
            // rebinding them. A row already being removed has no position and is skipped.
            h.tvDelete.setOnClickListener { h.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onDelete) }

            h.itemView.setOnLongClickListener {
                // Long-press to rename
                val et = EditText(h.itemView.context).apply { setText(list[pos].label) }
                AlertDialog.Builder(h.itemView.context)
                    .setTitle("Rename")
                    .setView(et)
                    .setPositiveButton("OK") { _, _ ->
                        list[pos] = list[pos].copy(label = et.text.toString())
                        notifyItemChanged(pos)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                // Returning true consumes the long press so no further click handling follows.
                true
            }
        }
    }
}
