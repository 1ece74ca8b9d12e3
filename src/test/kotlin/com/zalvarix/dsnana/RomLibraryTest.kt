/*
 * Drives the ROM library screen through folder selection backed by a stub documents provider. The
 * first test writes generated ROMs plus a truncated file and a text file. It picks an empty folder
 * and then the ROM folder through the picker, then checks the listed names, the icon bitmap
 * decoded in the background and the launch intent. The second test registers a provider that
 * throws on every query, modelling a saved folder whose grant was lost, and expects the
 * empty-state text rather than a crash.
 */
package com.zalvarix.dsnana

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.stubs.FolderDocumentsProvider
import com.zalvarix.dsnana.ui.CartridgeItemAnimator
import com.zalvarix.dsnana.ui.EmulatorActivity
import com.zalvarix.dsnana.ui.MainActivity
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RomLibraryTest {
    @get:Rule val folder = TemporaryFolder()

    /** Answers the folder picker that the choose-folder button opens. */
    private fun chooseFolder(activity: MainActivity, dir: File): android.net.Uri {
        // serve exposes dir through the stub provider and returns the tree URI that the picker
        // result carries back; it is returned so callers can check the persisted grant and build
        // document URIs.
        val tree = FolderDocumentsProvider.serve(dir)
        activity.findViewById<View>(R.id.btnChooseFolder).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The result is handled through the main looper, so idling it lets the screen take the
        // grant and reload the list before the caller asserts.
        ShadowLooper.idleMainLooper()
        return tree
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item, so it
     * lists what is on screen in display order.
     */
    private fun names(rv: RecyclerView) =
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvRomName).text.toString() }

    @Test
    fun chooseAFolderListItsRomsAndLaunchOne() {
        // Icon tiles: the first byte is pixels (0,0) = index 2 (low nibble) and (1,0) = index 1;
        // the palette gives index 1 pure red and index 2 pure blue; index 0 is transparent.
        val tiles = ByteArray(0x200).apply { this[0] = 0x12 }
        // Entry 1 is bytes 2..3 and entry 2 is bytes 4..5, so only the low byte of entry 1 and the
        // high byte of entry 2 are set.
        val palette = ByteArray(0x20).apply { this[2] = 0x1F; this[5] = 0x7C }
        val roms = File(folder.root, "DS")
        TestRoms.write(File(roms, "super_mario_64.nds"), "ASME", tiles, palette)
        // With no icon arguments the header's icon offset is 0, so this ROM is listed without an
        // icon.
        TestRoms.write(File(roms, "Mario Kart DS (U).nds"), "AMCE")
        // 0x40 bytes is shorter than a header, yet this file is expected in the list; notes.txt is
        // expected not to appear.
        File(roms, "truncated.nds").writeBytes(ByteArray(0x40))
        File(roms, "notes.txt").writeText("not a ROM")
        val empty = File(folder.root, "Empty").apply { mkdirs() }

        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val emptyState = activity.findViewById<TextView>(R.id.tvEmptyState)
            val rv = activity.findViewById<RecyclerView>(R.id.rvRoms)
            assertEquals(activity.getString(R.string.no_folder_selected), emptyState.text.toString())
            // The list uses the custom item animator and exactly one item decoration.
            assertTrue(rv.itemAnimator is CartridgeItemAnimator && rv.itemDecorationCount == 1)

            // An empty folder switches the empty-state text from "no folder" to "no ROMs", and the
            // path label shows the folder's name.
            chooseFolder(activity, empty)
            assertEquals(activity.getString(R.string.no_roms_found), emptyState.text.toString())
            assertEquals("Empty", activity.findViewById<TextView>(R.id.tvRomFolderPath).text.toString())

            val tree = chooseFolder(activity, roms)
            assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri == tree })
            assertEquals("DS", activity.findViewById<TextView>(R.id.tvRomFolderPath).text.toString())
            // The stored value is the tree URI string, whose document ID has its colon
            // percent-encoded as %3A.
            assertTrue(AppSettingsPrefs.getRomDirectoryUri(activity)!!.endsWith("primary%3ADS"))
            assertEquals(View.GONE, emptyState.visibility)
            // Names are expected from the file names, title-cased with underscores as spaces and
            // the (U) tag dropped, then sorted; the shared TESTGAME header title is not what is
            // shown.
            assertEquals(listOf("Mario Kart DS", "Super Mario 64", "Truncated"), names(rv))

            val icon = { i: Int -> rv.getChildAt(i).findViewById<ImageView>(R.id.ivRomIcon).drawable }
            // A row still shows the placeholder while its drawable is the one created from the
            // platform gallery icon resource.
            val placeholder = { i: Int -> shadowOf(icon(i)).createdFromResId == android.R.drawable.ic_menu_gallery }
            // Icons decode off the main thread, so the test polls until row 1's drawable is
            // replaced; the extra sleeps and idles give the other rows time to finish before their
            // placeholders are checked.
            TestRoms.waitFor("the decoded icon") { !placeholder(1) }
            repeat(5) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            val bitmap = (icon(1) as BitmapDrawable).bitmap
            assertEquals(32, bitmap.width)
            // Pixel (0,0) takes the low nibble of the first tile byte (index 2, blue) and (1,0)
            // the high nibble (index 1, red); (2,0) comes from the next byte, which is 0, so index
            // 0 and transparent.
            assertEquals(Color.BLUE, bitmap.getPixel(0, 0))
            assertEquals(Color.RED, bitmap.getPixel(1, 0))
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 0))
            // The iconless and the truncated ROM keep the placeholder.
            assertTrue(placeholder(0) && placeholder(2))

            // After sorting, row 1 is Super Mario 64, and its launch carries that file's document
            // URI under the chosen tree.
            rv.getChildAt(1).performClick()
            val launch = shadowOf(activity).nextStartedActivity
            assertEquals(EmulatorActivity::class.java.name, launch.component!!.className)
            assertEquals(FolderDocumentsProvider.documentUri(tree, File(roms, "super_mario_64.nds")), launch.data)
        }
    }

    /** A saved folder whose grant was lost: the documents provider refuses every query. */
    class RefusingProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query throws SecurityException, as a provider does when the caller holds no
         * permission on the URI; the other members return neutral values.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            throw SecurityException("no grant for $uri")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun aSavedFolderThatLostItsGrantShowsNoRoms() {
        // Every query for a URI with the "refusing" authority now reaches the provider above.
        ShadowContentResolver.registerProviderInternal("refusing", RefusingProvider())
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The saved tree URI names the refusing authority, so the load during setup meets the
        // SecurityException, and the screen is expected to fall back to the no-ROMs text.
        AppSettingsPrefs.setRomDirectoryUri(context, DocumentsContract.buildTreeDocumentUri("refusing", "primary:DS").toString())
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals(activity.getString(R.string.no_roms_found), activity.findViewById<TextView>(R.id.tvEmptyState).text.toString())
        }
    }
}
