/*
 * Shows a bottom sheet that lists every accent colour, each with a tinted swatch, and marks the
 * saved one with a tinted check icon. Tapping a row saves that accent through ThemePrefs, closes
 * the sheet and recreates the host activity.
 */
package com.zalvarix.dsnana.ui.theme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalvarix.dsnana.R

class AccentPickerSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_accent_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rv = view.findViewById<RecyclerView>(R.id.rvColors)
        // Read once when the view is created, and the adapter keeps this value, so the check mark
        // reflects the saved accent as of when the sheet opened.
        val current = ThemePrefs.getAccent(requireContext())

        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = AccentAdapter(current) { selected ->
            ThemePrefs.setAccent(requireContext(), selected)
            dismiss()
            activity?.recreate()
        }
    }

    private class AccentAdapter(
        private val current: AccentColor,
        private val onSelect: (AccentColor) -> Unit
    ) : RecyclerView.Adapter<AccentAdapter.VH>() {

        /**
         * Rows follow enum declaration order, so this list always has six rows.
         */
        private val items = AccentColor.entries

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val root: LinearLayout = itemView.findViewById(R.id.colorItemRoot)
            val swatch: View = itemView.findViewById(R.id.colorSwatch)
            val label: TextView = itemView.findViewById(R.id.colorLabel)
            val check: ImageView = itemView.findViewById(R.id.checkIcon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_accent_color, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val accent = items[position]
            val ctx = holder.itemView.context

            holder.label.text = accent.displayName
            val colorInt = ContextCompat.getColor(ctx, accent.colorRes)
            // Tints the swatch's existing background drawable instead of replacing it, so whatever
            // shape the layout gives it is kept.
            holder.swatch.background.setTint(colorInt)
            // Visibility is set on every bind, both ways, because a recycled holder may still show
            // the check mark from a row it held earlier.
            holder.check.visibility = if (accent == current) View.VISIBLE else View.GONE

            if (accent == current) {
                holder.check.setColorFilter(colorInt)
            }

            // Each row captures its own accent, so the callback gets the tapped colour and never a
            // position that might be stale.
            holder.root.setOnClickListener { onSelect(accent) }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        const val TAG = "AccentPickerSheet"
    }
}
