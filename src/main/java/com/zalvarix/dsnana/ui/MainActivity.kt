/*
 * Lists the .nds files in a folder the user picked through the Storage Access Framework, shows
 * them in a two-column grid, and starts EmulatorActivity for the tapped file with a shared-element
 * transition. The folder picker saves the tree URI in AppSettingsPrefs. loadRomList then reads it
 * back, queries the folder's direct children, tidies their names and hands them to a fresh
 * RomAdapter. Each bound cell reads its icon from the ROM header on the IO dispatcher, decodes it
 * into a 32×32 bitmap and stores it per URI in iconCache. That cache outlives each adapter and is
 * emptied only when a new folder is picked. onResume rescans the folder, or recreates the activity
 * instead when the stored accent differs from the one captured in onCreate.
 */
package com.zalvarix.dsnana.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.R
import com.zalvarix.dsnana.databinding.ActivityMainBinding
import com.zalvarix.dsnana.databinding.ItemCartridgeBinding
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import com.zalvarix.dsnana.ui.settings.SettingsActivity
import com.zalvarix.dsnana.ui.theme.ThemePrefs
import com.zalvarix.dsnana.utils.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Accent key captured in onCreate; onResume compares the stored accent against it to decide on
     * recreate(). It is null only before onCreate has run.
     */
    private var currentAccentKey: String? = null

    // Null value = already tried & failed.
    private val iconCache = mutableMapOf<Uri, Bitmap?>()

    private data class RomEntry(val uri: Uri, val displayName: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        FileLogger.initialize(this)
        // Night mode and accent are applied before super.onCreate and before the layout is
        // inflated below, so the first inflation already uses them.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        ThemePrefs.applyAccent(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvRoms.layoutManager = GridLayoutManager(this, 2)
        binding.rvRoms.itemAnimator = CartridgeItemAnimator()
        binding.rvRoms.addItemDecoration(GridSpacingDecoration(16))
        currentAccentKey = ThemePrefs.getAccent(this).key

        // Passing null gives OpenDocumentTree no starting folder.
        binding.btnChooseFolder.setOnClickListener { folderPicker.launch(null) }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        loadRomList()
        FileLogger.i("MainActivity", "MainActivity created.")
    }

    override fun onResume() {
        super.onResume()
        // When the accent was changed elsewhere, such as in settings, the activity is rebuilt. The
        // early return skips a scan that recreate() would make pointless.
        if (currentAccentKey != null && currentAccentKey != ThemePrefs.getAccent(this).key) {
            recreate()
            return
        }
        // Rescanning on every resume picks up files that were added or removed while the user was
        // away.
        loadRomList()
    }

    // ── ROM list ─────────────────────────────────────────────────────────────

    private fun loadRomList() {
        // With no saved folder, both the path label and the empty state show the no-folder text,
        // and no scan happens.
        val savedUriString = AppSettingsPrefs.getRomDirectoryUri(this) ?: run {
            binding.tvRomFolderPath.setText(R.string.no_folder_selected)
            showEmptyState(getString(R.string.no_folder_selected))
            return
        }
        val treeUri = Uri.parse(savedUriString)
        val romEntries = scanRomDirectory(treeUri)
        // Shows the part of the last path segment after its last colon, e.g. "primary:Roms" gives
        // "Roms". If the URI has no path segment, the whole URI string is shown.
        val folderLabel = treeUri.lastPathSegment?.substringAfterLast(':') ?: savedUriString
        binding.tvRomFolderPath.text = folderLabel
        if (romEntries.isEmpty()) {
            showEmptyState(getString(R.string.no_roms_found))
        } else {
            binding.tvRomsLabel.visibility = View.VISIBLE
            binding.rvRoms.visibility = View.VISIBLE
            binding.tvEmptyState.visibility = View.GONE
            // A new adapter is built on each load, but icons for URIs seen before come straight
            // from iconCache instead of being read again.
            binding.rvRoms.adapter = RomAdapter(romEntries) { entry, cartridge ->
                launchRom(entry.uri, cartridge)
            }
        }
    }

    private fun showEmptyState(message: String) {
        binding.tvRomsLabel.visibility = View.GONE
        binding.rvRoms.visibility = View.GONE
        binding.tvEmptyState.visibility = View.VISIBLE
        binding.tvEmptyState.text = message
    }

    /**
     * Looks only at the tree's direct children, with no recursion. A URI that is not a tree URI
     * yields an empty list.
     */
    private fun scanRomDirectory(treeUri: Uri): List<RomEntry> {
        val docId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (_: Exception) {
            return emptyList()
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val results = mutableListOf<RomEntry>()
        // A folder whose grant was lost refuses the query; it is treated as empty too.
        val children = try {
            contentResolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )
        } catch (_: SecurityException) {
            null
        }
        // A null cursor, whether from a refused or an empty query, leaves results empty.
        children?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                // Rows with no document id or no display name are skipped. The extension check
                // ignores case, so "Game.NDS" is listed.
                val childDocId = cursor.getString(idCol) ?: continue
                val name = cursor.getString(nameCol) ?: continue
                if (!name.endsWith(".nds", ignoreCase = true)) continue
                val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId)
                results += RomEntry(uri, normalizeRomName(name))
            }
        }
        // Sorted by the tidied name, using plain String ordering.
        return results.sortedBy { it.displayName }
    }

    // "Mario Kart DS (U).nds" → "Mario Kart DS"
    // "super_mario_64.nds"    → "Super Mario 64"
    private fun normalizeRomName(filename: String): String {
        // Trace for "super_mario_64.nds": the suffix goes, giving "super_mario_64". Underscores
        // become spaces, the text splits into words and each word's first character is uppercased,
        // giving "Super Mario 64". Any parenthesised group is removed wherever it appears, and
        // blank pieces from doubled spaces are dropped. A name made only of groups, such as
        // "(U).nds", ends up empty.
        return filename
            .removeSuffix(".nds").removeSuffix(".NDS")
            .replace(Regex("""\([^)]*\)"""), "")
            .trim()
            .replace('_', ' ')
            .replace('-', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1) }
    }

    private fun launchRom(uri: Uri, itemBinding: ItemCartridgeBinding) {
        val intent = Intent(this, EmulatorActivity::class.java).apply {
            data = uri
            // The read grant lets EmulatorActivity open the document URI that it receives as the
            // intent data.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // These two views only animate into views in the started activity that carry the same
        // transition names, "rom_icon" and "cartridge_container".
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            Pair<View, String>(itemBinding.ivRomIcon, "rom_icon"),
            Pair<View, String>(itemBinding.root, "cartridge_container")
        )
        startActivity(intent, options.toBundle())
    }

    // ── NDS icon extraction ───────────────────────────────────────────────────

    // Returns null silently on any error (e.g. truncated ROM).
    private fun extractNdsIcon(uri: Uri): Bitmap? {
        return try {
            contentResolver.openInputStream(uri)?.use { stream ->
                val header = ByteArray(0x70)
                // The 0x70-byte header holds the icon offset as a little-endian 32-bit value at
                // 0x68. A zero offset means there is no icon.
                if (stream.read(header) < 0x70) return null
                val iconOffset = header.readU32LE(0x68)
                if (iconOffset <= 0L) return null

                // Skip to the tile data, 0x20 bytes past the icon offset
                stream.skipFully(iconOffset + 0x20L - 0x70L)

                val tiles = ByteArray(0x200)
                if (stream.read(tiles) < 0x200) return null
                val palette = ByteArray(0x20)
                if (stream.read(palette) < 0x20) return null

                decodeDsIcon(tiles, palette)
            }
        } catch (_: Exception) {
            null
        }
    }

    // DS icons are 32×32, stored as a 4×4 grid of 8×8 tiles, 4 bits per pixel.
    private fun decodeDsIcon(tiles: ByteArray, palette: ByteArray): Bitmap {
        // Palette colours are little-endian 15-bit values: bits 0–4 are red, 5–9 green and 10–14
        // blue. Each is scaled to 0–255 with rounding, so 31 → 255 and 16 → (4080 + 15) / 31 =
        // 132.
        val pal = IntArray(16) { i ->
            val lo = palette[i * 2].toInt() and 0xFF
            val hi = palette[i * 2 + 1].toInt() and 0xFF
            val c = (hi shl 8) or lo
            val r = ((c and 0x1F) * 255 + 15) / 31
            val g = (((c shr 5) and 0x1F) * 255 + 15) / 31
            val b = (((c shr 10) and 0x1F) * 255 + 15) / 31
            // Palette index 0 is transparent
            if (i == 0) 0x00000000 else (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val argb = IntArray(32 * 32)
        var src = 0
        // Tiles run row by row (tr, then tc), 32 bytes each. Each byte holds two pixels, with the
        // low nibble on the left. A byte 0x21 at tile (0,0), row 0, col 0 gives pixel (0,0) pal[1]
        // and pixel (1,0) pal[2].
        for (tr in 0..3) for (tc in 0..3) {
            for (row in 0..7) for (col in 0..3) {
                val b = tiles[src + row * 4 + col].toInt() and 0xFF
                val px = tc * 8 + col * 2
                val py = tr * 8 + row
                argb[py * 32 + px]     = pal[b and 0x0F]
                argb[py * 32 + px + 1] = pal[(b shr 4) and 0x0F]
            }
            src += 32
        }
        return Bitmap.createBitmap(argb, 32, 32, Bitmap.Config.ARGB_8888)
    }

    /**
     * Bytes 00 84 00 00 give 0x8400. Returning a Long keeps values up to 0xFFFFFFFF positive, so
     * the caller's "<= 0" test is true only for zero.
     */
    private fun ByteArray.readU32LE(offset: Int): Long =
        (this[offset].toLong() and 0xFF) or
        ((this[offset + 1].toLong() and 0xFF) shl 8) or
        ((this[offset + 2].toLong() and 0xFF) shl 16) or
        ((this[offset + 3].toLong() and 0xFF) shl 24)

    /**
     * Loops because skip may skip fewer bytes than asked. It stops when skip returns zero or less,
     * so at end of stream it gives up instead of spinning.
     */
    private fun InputStream.skipFully(bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = skip(remaining)
            if (skipped <= 0) break
            remaining -= skipped
        }
    }

    // ── RecyclerView adapter ──────────────────────────────────────────────────

    private inner class RomAdapter(
        private val items: List<RomEntry>,
        private val onClick: (RomEntry, ItemCartridgeBinding) -> Unit
    ) : RecyclerView.Adapter<RomAdapter.VH>() {

        inner class VH(val b: ItemCartridgeBinding) : RecyclerView.ViewHolder(b.root) {
            /**
             * Coroutine loading this holder's icon, kept so a rebind or a recycle can cancel it.
             */
            var iconJob: Job? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemCartridgeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val entry = items[position]
            holder.b.tvRomName.text = entry.displayName
            holder.b.root.setOnClickListener { onClick(entry, holder.b) }

            // Reset to placeholder and record which URI this holder is now tracking
            holder.b.ivRomIcon.setImageResource(android.R.drawable.ic_menu_gallery)
            // The placeholder is tinted. applyIcon clears the tint so the real icon shows in its
            // own colours.
            holder.b.ivRomIcon.setColorFilter(
                ContextCompat.getColor(this@MainActivity, R.color.text_secondary)
            )
            // The URI in the tag lets the coroutine check that the holder still shows this entry
            // before it sets the bitmap.
            holder.b.ivRomIcon.tag = entry.uri
            holder.iconJob?.cancel()

            // Check cache — includes null values meaning "already tried and failed"
            if (iconCache.containsKey(entry.uri)) {
                iconCache[entry.uri]?.let { applyIcon(holder.b, it) }
                return
            }

            // Load async, guard with tag check so recycled views don't get stale icons
            holder.iconJob = lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) { extractNdsIcon(entry.uri) }
                iconCache[entry.uri] = bitmap
                if (isActive && holder.b.ivRomIcon.tag == entry.uri && bitmap != null) {
                    applyIcon(holder.b, bitmap)
                }
            }
        }

        override fun onViewRecycled(holder: VH) {
            super.onViewRecycled(holder)
            // Stops a load whose result this recycled view will no longer show.
            holder.iconJob?.cancel()
        }

        override fun getItemCount() = items.size

        private fun applyIcon(b: ItemCartridgeBinding, bitmap: Bitmap) {
            b.ivRomIcon.clearColorFilter()
            b.ivRomIcon.setImageBitmap(bitmap)
        }
    }

    // ── SAF folder picker ─────────────────────────────────────────────────────

    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@registerForActivityResult
        // The grant is persisted so the folder stays readable after a restart. If persisting
        // fails, it is ignored and the folder is still saved and scanned.
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try { contentResolver.takePersistableUriPermission(treeUri, flags) }
        catch (_: SecurityException) { /* permission could not be persisted */ }
        // Invalidate all icon cache entries
        iconCache.clear()
        // Saved before loadRomList, because loadRomList reads the folder back from
        // AppSettingsPrefs rather than taking it as an argument.
        AppSettingsPrefs.setRomDirectoryUri(this, treeUri.toString())
        loadRomList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including recreate() after an accent change, and the next
        // onCreate initializes the logger again.
        FileLogger.shutdown()
    }
}
