/*
 * Shows the debugger's breakpoint list and a paused banner, and keeps both in step with the native
 * side through DebuggerBridge. onViewCreated builds the views once and stores the banner views in
 * the root view's tag. onResume reloads the list from the native side and starts a main-thread
 * poll every 150 ms, which onPause cancels. Each poll reads the tag back, and when a break has
 * been hit it shows the banner with the hit address and a register dump. Adds go through a dialog
 * and deletes go through the row adapter; both call the native side first, then edit the shared
 * breakpoints list that the adapter reads.
 */
package com.zalvarix.dsnana.debugger

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.R

class BreakpointsFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var bpAdapter: BpAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dbg_breakpoints, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val banner = view.findViewById<LinearLayout>(R.id.pausedBanner)
        val bannerDiv = view.findViewById<View>(R.id.pausedDivider)
        val tvPausedAt = view.findViewById<TextView>(R.id.tvPausedAt)
        val tvRegs = view.findViewById<TextView>(R.id.tvRegisters)
        val btnContinue = view.findViewById<Button>(R.id.btnContinue)
        val rv = view.findViewById<RecyclerView>(R.id.rvBreakpoints)
        val btnAdd = view.findViewById<Button>(R.id.btnAddBreakpoint)

        // The adapter holds this same breakpoints list object, so later edits to the list appear
        // once the adapter is notified. It must be built here, before onResume calls refreshList,
        // because bpAdapter is lateinit.
        bpAdapter = BpAdapter(breakpoints) { addr ->
            DebuggerBridge.nativeRemoveBreakpoint(addr)
            breakpoints.remove(addr)
            bpAdapter.notifyDataSetChanged()
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = bpAdapter

        // The poll only ever shows the banner and never hides it, so this button is what clears it
        // after resuming.
        btnContinue.setOnClickListener {
            DebuggerBridge.nativeContinue()
            banner.visibility = View.GONE
            bannerDiv.visibility = View.GONE
        }

        btnAdd.setOnClickListener { showAddDialog() }

        // Views needed by the poll loop are kept in the root view's tag
        view.tag = mapOf("banner" to banner, "div" to bannerDiv,
            "pausedAt" to tvPausedAt, "regs" to tvRegs)
    }

    override fun onResume() {
        super.onResume()
        refreshList()
        handler.post(pollRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(pollRunnable)
    }

    /**
     * The runnable re-posts itself after each check, forming a chain that runs roughly every 150
     * ms while the fragment is resumed. removeCallbacks in onPause breaks the chain.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            checkBreakpointState()
            handler.postDelayed(this, 150)
        }
    }

    private fun checkBreakpointState() {
        // If a tick arrives with no view, or with the tag missing any expected view, it quietly
        // does nothing.
        val v = view ?: return
        @Suppress("UNCHECKED_CAST")
        val tag = v.tag as? Map<String, Any> ?: return
        val banner = tag["banner"] as? LinearLayout ?: return
        val bannerDiv = tag["div"] as? View ?: return
        val tvPausedAt = tag["pausedAt"] as? TextView ?: return
        val tvRegs = tag["regs"] as? TextView ?: return

        if (DebuggerBridge.nativeIsBreakHit()) {
            val hitAddr = DebuggerBridge.nativeGetBreakHitAddr()
            val regs = DebuggerBridge.nativeGetArm9Regs()
            banner.visibility = View.VISIBLE
            bannerDiv.visibility = View.VISIBLE
            // For example, a hit address of 0x2001234 is shown as "PAUSED at 0x02001234".
            tvPausedAt.text = String.format("PAUSED at 0x%08X", hitAddr)
            tvRegs.text = buildRegisterString(regs)
        }
    }

    /**
     * Expects R0 to R15 at indices 0 to 15 and CPSR at index 16; any shorter array gives an empty
     * string.
     */
    private fun buildRegisterString(regs: IntArray): String {
        if (regs.size < 17) return ""
        val sb = StringBuilder()
        for (i in 0..15) {
            sb.append(String.format("R%-2d=0x%08X", i, regs[i]))
            // Registers are printed in pairs, for example "R0 =0x00000000  R1 =0x00000001"
            // followed by a newline. The %-2d pads single-digit register numbers so the columns
            // line up.
            sb.append(if (i % 2 == 1) "\n" else "  ")
        }
        sb.append(String.format("CPSR=0x%08X", regs[16]))
        return sb.toString()
    }

    private val breakpoints = mutableListOf<Int>()

    /**
     * Replaces the whole local copy with the native set, so each resume picks up breakpoints
     * changed elsewhere.
     */
    private fun refreshList() {
        val active = DebuggerBridge.nativeGetBreakpoints()
        breakpoints.clear()
        breakpoints.addAll(active.toList())
        bpAdapter.notifyDataSetChanged()
    }

    private fun showAddDialog() {
        val et = EditText(requireContext()).apply {
            hint = "Address (e.g. 0x02001234)"; textSize = 13f
        }
        val layout = LinearLayout(requireContext()).apply {
            setPadding(48, 24, 48, 0); addView(et)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Add Breakpoint")
            .setView(layout)
            .setPositiveButton("Add") { _, _ ->
                val addrStr = et.text.toString().trim().removePrefix("0x").removePrefix("0X")
                // Parsing through Long lets values above 0x7FFFFFFF work: "FFFFFFFF" wraps to the
                // Int -1, which keeps the same 32 bits. Text that is not hex gives null, and then
                // nothing is added.
                val addr = addrStr.toLongOrNull(16)?.toInt()
                if (addr != null) {
                    DebuggerBridge.nativeAddBreakpoint(addr)
                    // The native add runs even for a duplicate, but the local list only grows when
                    // the address is new, so no row appears twice. New rows always go at the end,
                    // which is why the insert is notified at size - 1.
                    if (!breakpoints.contains(addr)) {
                        breakpoints.add(addr)
                        bpAdapter.notifyItemInserted(breakpoints.size - 1)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private class BpAdapter(
        private val list: List<Int>,
        private val onDelete: (Int) -> Unit
    ) : RecyclerView.Adapter<BpAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAddr: TextView = v.findViewById(R.id.tvBpAddr)
            val tvDelete: TextView = v.findViewById(R.id.tvBpDelete)
        }
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_dbg_breakpoint, parent, false))
        override fun getItemCount() = list.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            h.tvAddr.text = String.format("0x%08X", list[pos])
            // The position is read when the click happens rather than taken from pos, so the right
            // address is still deleted after earlier rows have been removed.
            h.tvDelete.setOnClickListener { onDelete(list[h.adapterPosition]) }
        }
    }
}
