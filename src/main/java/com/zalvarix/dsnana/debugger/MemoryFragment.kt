/*
 * Shows DS RAM one 4096-byte page at a time as 512 rows of eight hex bytes plus their ASCII form,
 * and lets a tap on a row write a typed value at that row's address. navigateTo aligns and clamps
 * an address into pageBase, reads the page through DebuggerBridge on the IO dispatcher, then
 * builds the row strings and hands them to HexRowAdapter. pageBase and pageData are shared state:
 * buildRows reads both and must only run once pageData holds the page at pageBase. A pending jump
 * address in DebuggerState is taken in onViewCreated or onResume and cleared once used.
 */
package com.zalvarix.dsnana.debugger

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hex-editor tab. Shows 4 KiB pages of DS RAM ($02000000–$023FFFFF).
 * Tap any row to edit the value at that address.
 */
class MemoryFragment : Fragment() {

    // ── State ─────────────────────────────────────────────────────────────────
    private var pageBase  = DS_RAM_START
    /**
     * Sized to one page so every index buildRows uses, row * 8 + col, runs from 0 to 4095 and
     * stays in range.
     */
    private var pageData  = ByteArray(PAGE_SIZE)

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var adapter: HexRowAdapter

    // ── View lifecycle ────────────────────────────────────────────────────────

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_dbg_memory, container, false)

    override fun onViewCreated(view: View, savedState: Bundle?) {
        val etAddr   = view.findViewById<EditText>(R.id.etMemAddr)
        val btnGo    = view.findViewById<Button>(R.id.btnMemGo)
        val btnPrev  = view.findViewById<Button>(R.id.btnMemPrev)
        val btnNext  = view.findViewById<Button>(R.id.btnMemNext)
        val rv       = view.findViewById<RecyclerView>(R.id.rvMemory)

        // The adapter reports only a row position, and showEditDialog turns it into the address
        // pageBase + row * 8.
        adapter = HexRowAdapter { rowIndex -> showEditDialog(rowIndex) }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        btnGo.setOnClickListener {
            // A prefix of 0x or 0X is stripped and the rest parsed as hex, so "0x2001ABC" gives
            // 0x02001ABC. Empty or non-hex text falls back to DS_RAM_START.
            val addr = etAddr.text.toString().trim()
                .removePrefix("0x").removePrefix("0X")
                .toLongOrNull(16)?.toInt() ?: DS_RAM_START
            navigateTo(addr)
        }
        // Prev and Next step one page, and navigateTo's clamp keeps Prev on the first page and
        // Next on the last.
        btnPrev.setOnClickListener { navigateTo(pageBase - PAGE_SIZE) }
        btnNext.setOnClickListener { navigateTo(pageBase + PAGE_SIZE) }

        // Start at a pending jump address from DebuggerState, if one was set.
        val jump = DebuggerState.jumpToAddress
        navigateTo(jump ?: DS_RAM_START)
        // Cleared after use so that onResume, which runs after this, does not navigate to the same
        // address again.
        DebuggerState.jumpToAddress = null
    }

    override fun onResume() {
        super.onResume()
        // Consume a jump address set while this view already existed.
        DebuggerState.jumpToAddress?.let {
            navigateTo(it)
            DebuggerState.jumpToAddress = null
        }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private fun navigateTo(addr: Int) {
        // Clears the low 12 bits, so 0x02001ABC becomes 0x02001000.
        pageBase = addr and (PAGE_SIZE - 1).inv()   // page-align down
        // Clamps to 0x02000000..0x023FF000, so the last page ends exactly at the exclusive
        // DS_RAM_END. Both bounds are page multiples, so the result stays aligned.
        pageBase = pageBase.coerceIn(DS_RAM_START, DS_RAM_END - PAGE_SIZE)

        // Each load reads the base it was started for, and only the load of the page still
        // wanted sets pageData and builds the rows, on the main thread, so a slower earlier load
        // can never label one page's bytes with another page's addresses.
        val base = pageBase
        lifecycleScope.launch(Dispatchers.IO) {
            val data = DebuggerBridge.readBytes(base, PAGE_SIZE)
            withContext(Dispatchers.Main) {
                if (base != pageBase) return@withContext
                pageData = data
                adapter.submitList(buildRows())
            }
        }
    }

    private fun buildRows(): List<String> {
        // One builder is reused and cleared for each row; toString copies its text, so the rows
        // stay separate.
        val sb = StringBuilder()
        return (0 until ROWS_PER_PAGE).map { row ->
            sb.clear()
            // Row 3 of page 0x02001000 starts at 0x02001018 and is labelled "02001018: ".
            val rowAddr = pageBase + row * BYTES_PER_ROW
            sb.append("%08X: ".format(rowAddr))

            val ascii = CharArray(BYTES_PER_ROW)
            for (col in 0 until BYTES_PER_ROW) {
                // Masking turns the signed Byte into 0..255, so 0xC8 prints as C8 and not as -56.
                val b = pageData[row * BYTES_PER_ROW + col].toInt() and 0xFF
                sb.append("%02X ".format(b))
                // Only printable ASCII, space to tilde, is shown as itself; every other byte shows
                // as a dot.
                ascii[col] = if (b in 0x20..0x7E) b.toChar() else '.'
            }
            sb.append(" ")
            sb.append(ascii)
            sb.toString()
        }

    }

    // ── Edit memory ───────────────────────────────────────────────────────────

    private fun showEditDialog(rowIndex: Int) {
        val rowAddr = pageBase + rowIndex * BYTES_PER_ROW
        // Holds U32 until the spinner's listener reports a position and replaces it with
        // types[pos] from ValueType.all.
        var selectedType = DebuggerBridge.ValueType.U32

        val types = DebuggerBridge.ValueType.all
        val typeLabels = types.map { it.label }

        val dialogView = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }

        val tvInfo = android.widget.TextView(requireContext()).apply {
            text = "Address: 0x%08X".format(rowAddr)
            textSize = 12f
            typeface = android.graphics.Typeface.MONOSPACE
            setTextColor(resources.getColor(R.color.text_secondary, null))
        }

        val spinner = android.widget.Spinner(requireContext()).apply {
            adapter = android.widget.ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                typeLabels
            )
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    selectedType = types[pos]
                }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
            setSelection(2)
        }

        val etValue = EditText(requireContext()).apply {
            hint = "New value"
            // Allows digits with an optional sign; how the text becomes a raw value for the chosen
            // type is left to parseValue.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            textSize = 14f
        }

        dialogView.addView(tvInfo)
        dialogView.addView(spinner)
        dialogView.addView(etValue)

        android.app.AlertDialog.Builder(requireContext())
            .setTitle("Edit Memory")
            .setView(dialogView)
            .setPositiveButton("Write") { _, _ ->
                val raw = DebuggerBridge.parseValue(etValue.text.toString(), selectedType)
                // When parseValue returns null, no write is launched and the dialog closes with no
                // message.
                if (raw != null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        // rowAddr was fixed when the dialog opened, so the write goes to that
                        // row's address even if the visible page has since changed.
                        DebuggerBridge.writeValue(rowAddr, raw, selectedType)
                        // Refresh page data after write.
                        pageData = DebuggerBridge.readBytes(pageBase, PAGE_SIZE)
                        // The rows are built from the page just read at pageBase, then submitted
                        // on the main thread.
                        val rows = buildRows()
                        withContext(Dispatchers.Main) { adapter.submitList(rows) }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    class HexRowAdapter(
        private val onTap: (Int) -> Unit
    ) : ListAdapter<String, HexRowAdapter.VH>(object : DiffUtil.ItemCallback<String>() {
        /**
         * Rows are matched by their full text, so a row counts as the same only when its address
         * and all eight bytes match; any changed byte replaces the row.
         */
        override fun areItemsTheSame(a: String, b: String) = a == b
        override fun areContentsTheSame(a: String, b: String) = a == b
    }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dbg_hex_row, parent, false) as TextView
            return VH(tv)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = getItem(position)
            // The position is read when the click happens, so it stays current after the list has
            // been updated.
            holder.tv.setOnClickListener { onTap(holder.adapterPosition) }
        }
        inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    private companion object {
        const val DS_RAM_START   = 0x02000000
        /**
         * Exclusive end: 0x02400000 - 0x02000000 is 4 MiB, which is 1024 pages of 4096 bytes.
         */
        const val DS_RAM_END     = 0x02400000
        const val PAGE_SIZE      = 4096
        const val BYTES_PER_ROW  = 8
        /**
         * 4096 / 8 gives 512 rows per page.
         */
        const val ROWS_PER_PAGE  = PAGE_SIZE / BYTES_PER_ROW   // 512
    }
}
