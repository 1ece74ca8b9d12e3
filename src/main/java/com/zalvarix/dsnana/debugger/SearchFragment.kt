/*
 * Runs a value search over emulated memory through DebuggerBridge native calls: a first scan,
 * narrowing next scans and a reset, with the matches shown as a list. Each scan runs on the IO
 * dispatcher, stores the native match count in resultCount and then calls refreshList on the main
 * thread, which fetches up to 500 (address, bits) pairs and hands them to SearchResultAdapter. The
 * fragment state (currentType, hasScan, resultCount) is written by the click handlers and their
 * coroutines and read by refreshList. Tapping a row sets DebuggerState.jumpToAddress and switches
 * the activity to tab 0, and a row's watch control adds that address to DebuggerState.watchList.
 */
package com.zalvarix.dsnana.debugger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.R
import com.zalvarix.dsnana.debugger.DebuggerBridge.CompareType
import com.zalvarix.dsnana.debugger.DebuggerBridge.ValueType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {

    /**
     * The value type for the next parse, scan and render; the spinner listener replaces this
     * initial value once it reports a selection.
     */
    private var currentType    = ValueType.U32
    /**
     * Gates refreshList: it is set only by a completed first scan and cleared by reset, so a next
     * scan alone never fills the list.
     */
    private var hasScan        = false
    private var resultCount    = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?) =
        inflater.inflate(R.layout.fragment_dbg_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val spinType    = view.findViewById<Spinner>(R.id.spinValueType)
        val spinCompare = view.findViewById<Spinner>(R.id.spinCompareType)
        val etValue     = view.findViewById<EditText>(R.id.etSearchValue)
        val btnFirst    = view.findViewById<Button>(R.id.btnFirstScan)
        val btnNext     = view.findViewById<Button>(R.id.btnNextScan)
        val btnReset    = view.findViewById<Button>(R.id.btnResetScan)
        val tvStatus    = view.findViewById<TextView>(R.id.tvScanStatus)
        val rv          = view.findViewById<RecyclerView>(R.id.rvSearchResults)

        val types    = ValueType.all
        val compares = CompareType.all

        spinType.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            types.map { it.label }
        )
        // Index 2 of ValueType.all; the listener below copies types[2] into currentType when the
        // spinner reports it.
        spinType.setSelection(2)

        spinType.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Changing the type does not redraw rows already shown; the adapter's type is
                    // updated only on the next refreshList.
                    currentType = types[pos]
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }

        spinCompare.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            compares.map { it.label }
        )

        // The type passed here is replaced in refreshList before each list submission.
        val adapter = SearchResultAdapter(currentType) { addr ->
            DebuggerState.jumpToAddress = addr
            (requireActivity() as DebuggerActivity).switchToTab(0)
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        btnFirst.setOnClickListener {
            // A null result means the text did not parse for the selected type, so the scan is
            // refused.
            val raw = DebuggerBridge.parseValue(etValue.text.toString(), currentType)
            if (raw == null) {
                Toast.makeText(requireContext(), "Invalid value", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            tvStatus.text = "Scanning…"
            // Blocks a second first scan from starting while this one runs; the button is enabled
            // again on the main thread.
            btnFirst.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) {
                // The type is sent as its enum ordinal, so reordering ValueType changes what the
                // native scan receives.
                resultCount = DebuggerBridge.nativeScan(raw, currentType.ordinal)
                hasScan = true
                withContext(Dispatchers.Main) {
                    btnNext.isEnabled  = true
                    btnFirst.isEnabled = true
                    refreshList(adapter, tvStatus)
                }
            }
        }

        btnNext.setOnClickListener {
            // Unlike the first scan, unparseable text falls back to 0 instead of being rejected.
            val raw = DebuggerBridge.parseValue(etValue.text.toString(), currentType) ?: 0
            // This is the position in CompareType.all, sent as a plain index.
            val ct  = spinCompare.selectedItemPosition
            tvStatus.text        = "Filtering…"
            btnNext.isEnabled    = false
            lifecycleScope.launch(Dispatchers.IO) {
                resultCount = DebuggerBridge.nativeNextScan(raw, currentType.ordinal, ct)
                withContext(Dispatchers.Main) {
                    btnNext.isEnabled = true
                    refreshList(adapter, tvStatus)
                }
            }
        }

        btnReset.setOnClickListener {
            // Runs synchronously on the main thread, unlike the two scans.
            DebuggerBridge.nativeResetScan()
            hasScan       = false
            resultCount   = 0
            btnNext.isEnabled = false
            tvStatus.text = "No scan"
            adapter.submitList(emptyList())
        }
    }

    private fun refreshList(adapter: SearchResultAdapter, tvStatus: TextView) {
        if (!hasScan) return
        lifecycleScope.launch(Dispatchers.IO) {
            // Results come back flattened as (address, bits) pairs
            val raw   = DebuggerBridge.nativeGetScanResults(500)
            // Splits the flat array into consecutive pairs, e.g. [0x1000, 5, 0x1004, 7] gives
            // (0x1000, 5) and (0x1004, 7); an odd-length array would throw on the last index.
            val pairs = (0 until raw.size step 2).map { Pair(raw[it], raw[it + 1]) }
            withContext(Dispatchers.Main) {
                adapter.type = currentType
                adapter.submitList(pairs)
                // For example, 1200 matches shows "1200 results (showing 500)".
                val extra = if (resultCount > 500) " (showing 500)" else ""
                tvStatus.text = "$resultCount results$extra"
            }
        }
    }

    class SearchResultAdapter(
        var type: ValueType,
        private val onJump: (Int) -> Unit,
    ) : ListAdapter<Pair<Int, Int>, SearchResultAdapter.VH>(
        object : DiffUtil.ItemCallback<Pair<Int, Int>>() {
            /**
             * Rows are matched by address alone, so a match whose value changed counts as the same
             * item.
             */
            override fun areItemsTheSame(a: Pair<Int, Int>, b: Pair<Int, Int>) = a.first == b.first
            /**
             * Comparing the whole pair makes a changed value rebind that row.
             */
            override fun areContentsTheSame(a: Pair<Int, Int>, b: Pair<Int, Int>) = a == b
        }) {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAddr  : TextView = v.findViewById(R.id.tvResultAddr)
            val tvValue : TextView = v.findViewById(R.id.tvResultValue)
            val tvWatch : TextView = v.findViewById(R.id.tvResultWatch)
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH =
            VH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dbg_search_result, parent, false))

        override fun onBindViewHolder(h: VH, pos: Int) {
            val (addr, bits) = getItem(pos)
            // Prints eight hex digits; a negative Int prints as its two's-complement pattern, e.g.
            // -1 gives 0xFFFFFFFF.
            h.tvAddr.text  = "0x%08X".format(addr)
            h.tvValue.text = DebuggerBridge.formatRawBits(bits, type)
            h.tvWatch.setOnClickListener {
                // The entry captures the adapter's type at bind time, not at the time of the tap.
                DebuggerState.watchList.add(WatchEntry(addr, "0x%08X".format(addr), type))
                Toast.makeText(h.itemView.context, "Added to watch", Toast.LENGTH_SHORT).show()
            }
            // Only the address goes to the fragment, which records it and switches tabs.
            h.itemView.setOnClickListener { onJump(addr) }
        }
    }
}
