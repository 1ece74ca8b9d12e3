/*
 * Drives the debugger screen end to end against a running game, checking each tab both on screen
 * and through DebuggerBridge reads of emulated memory. Every UI test goes through debugging(),
 * which starts a game, opens the debugger from its button and hands the activity to the test
 * block. Inside the block, tab() switches pages, inDialog() finds dialog fields in layout order
 * and confirm() presses OK. Screens update asynchronously, so on-screen results are awaited with
 * TestRoms.waitFor rather than read at once. valueRules needs no running game.
 */
package com.zalvarix.dsnana

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalvarix.dsnana.debugger.DebuggerActivity
import com.zalvarix.dsnana.debugger.DebuggerBridge
import com.zalvarix.dsnana.debugger.DebuggerBridge.ValueType
import com.zalvarix.dsnana.debugger.DebuggerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DebuggerTest {
    @get:Rule val folder = TemporaryFolder()

    /** Opens the debugger from a running emulator screen, as its debugger button does. */
    private fun debugging(block: (DebuggerActivity) -> Unit) {
        // The watch list lives in shared DebuggerState, so it is cleared to keep one test's
        // watches out of the next.
        DebuggerState.watchList.clear()
        TestRoms.running(folder.root) { emulator ->
            emulator.findViewById<View>(R.id.btnDebugger).performClick()
            // The debugger is built from the intent the emulator screen just started, so it gets
            // whatever that button put in it; idling the looper lets its tabs attach before the
            // block runs.
            Robolectric.buildActivity(DebuggerActivity::class.java, shadowOf(emulator).nextStartedActivity).setup().use {
                ShadowLooper.idleMainLooper()
                block(it.get())
            }
        }
    }

    private fun tab(activity: DebuggerActivity, index: Int): View {
        activity.switchToTab(index)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Pages are looked up by the tag f plus the index, so this needs the switch and the
        // one-second idle to have created that page.
        return activity.supportFragmentManager.findFragmentByTag("f$index")!!.let(Fragment::requireView)
    }

    /**
     * Only attached children are returned, which are the rows currently laid out, not every
     * adapter item.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /**
     * Collects views of the given type from the newest alert dialog in depth-first order, so
     * callers can rely on the order the fields have in its layout.
     */
    private fun <T : View> inDialog(type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) found += type.cast(v)!!
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        return found
    }

    /**
     * Presses the newest dialog's OK button and lets whatever it posts run.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun memoryViewNavigatesAndEdits() = debugging { activity ->
        val view = tab(activity, 0)
        val rv = view.findViewById<RecyclerView>(R.id.rvMemory)
        val firstRow = { (rv.getChildAt(0) as? TextView)?.text?.toString().orEmpty() }
        // Rows hold eight bytes each in hex after their address, followed by a character column;
        // the debugger opens on page 02000000.
        TestRoms.waitFor("the first page") { firstRow().startsWith("02000000:") }
        assertEquals("02000000: 01 08 0F 16 1D 24 2B 32  .....\$+2", firstRow())

        val address = view.findViewById<EditText>(R.id.etMemAddr)
        // Page-aligned, clamped to RAM, and the start for empty or bad input.
        for ((typed, page) in listOf("0x02001234" to "02001000", "0x03000000" to "023FF000", "" to "02000000",
                "0x02003000" to "02003000", "zz" to "02000000", "0x02002000" to "02002000", "0x01000000" to "02000000")) {
            // Pages are 0x1000 bytes, so 0x02001234 rounds down to 02001000, and 0x03000000, past
            // the top, lands on the last page 023FF000. Each expected page differs from the one
            // before it; otherwise the wait could pass before Go took effect.
            address.setText(typed)
            view.findViewById<View>(R.id.btnMemGo).performClick()
            TestRoms.waitFor("page $page") { firstRow().startsWith("$page:") }
        }
        // The last entry left page 02000000, so Next moves one page up to 02001000 and Prev
        // returns to it.
        view.findViewById<View>(R.id.btnMemNext).performClick()
        TestRoms.waitFor("the next page") { firstRow().startsWith("02001000:") }
        view.findViewById<View>(R.id.btnMemPrev).performClick()
        TestRoms.waitFor("the previous page") { firstRow().startsWith("02000000:") }

        // Child 1 is the second row, at address 02000008; its edit dialog takes a single decimal
        // value, here written as 32 bits.
        rv.getChildAt(1).performClick()
        inDialog(EditText::class.java).single().setText("287454020")  // 0x11223344, as u32
        confirm()
        // Memory is little-endian, so the row shows the low byte 44 first; readU32 returns the
        // word as an unsigned Long.
        TestRoms.waitFor("the edited row") { (rv.getChildAt(1) as TextView).text.startsWith("02000008: 44 33 22 11 ") }
        assertEquals(0x11223344L, DebuggerBridge.readU32(0x02000008))
    }

    @Test
    fun valueSearchScansNarrowsJumpsAndWatches() = debugging { activity ->
        val view = tab(activity, 1)
        val value = view.findViewById<EditText>(R.id.etSearchValue)
        val status = view.findViewById<TextView>(R.id.tvScanStatus)
        val results = view.findViewById<RecyclerView>(R.id.rvSearchResults)
        // Three addresses 0x10 apart, all compared as 16-bit values.
        val (a, b, c) = listOf(0x02100000, 0x02100010, 0x02100020)
        view.findViewById<Spinner>(R.id.spinValueType).setSelection(ValueType.U16.ordinal)
        // No next scan before a first one.
        assertFalse(view.findViewById<View>(R.id.btnNextScan).isEnabled)

        // A value that does not parse is rejected with a toast.
        value.setText("xyz")
        view.findViewById<View>(R.id.btnFirstScan).performClick()
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast())

        // Maps each compare-spinner index to the addresses left after a=101, b=99 and c=100.
        // Indexes 0 and 4 keep c, which stayed at 100; 1 and 5 keep a, which rose; 2 and 6 keep b,
        // which fell; 3 keeps both changed ones.
        val expected = mapOf(0 to listOf(c), 1 to listOf(a), 2 to listOf(b), 3 to listOf(a, b), 4 to listOf(c), 5 to listOf(a), 6 to listOf(b))
        for ((compare, kept) in expected) {
            // Each round restarts: all three are reset to 100 and a first scan must find exactly
            // them before a and b move. No wanted count is 3, so every wait needs a status the
            // previous step did not leave.
            for (address in listOf(a, b, c)) DebuggerBridge.writeValue(address, 100, ValueType.U16)
            value.setText("100")
            view.findViewById<View>(R.id.btnFirstScan).performClick()
            TestRoms.waitFor("the first scan") { status.text == "3 results" }
            DebuggerBridge.writeValue(a, 101, ValueType.U16)
            DebuggerBridge.writeValue(b, 99, ValueType.U16)
            view.findViewById<Spinner>(R.id.spinCompareType).setSelection(compare)
            view.findViewById<View>(R.id.btnNextScan).performClick()
            TestRoms.waitFor("the next scan") { status.text == "${kept.size} results" }
        }
        ShadowLooper.idleMainLooper()
        // The last round used index 6, so only b is listed, with its address in 0x-prefixed hex
        // and its value 99 in decimal.
        val row = rows(results).single()
        assertEquals("0x02100010", row.findViewById<TextView>(R.id.tvResultAddr).text.toString())
        assertEquals("99", row.findViewById<TextView>(R.id.tvResultValue).text.toString())
        // The watch link adds the row's address to the shared watch list.
        row.findViewById<View>(R.id.tvResultWatch).performClick()
        assertEquals(b, DebuggerState.watchList.single().address)

        // Tapping the row itself switches to the memory tab, on 02100000, the page holding b.
        row.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val memory = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.rvMemory)
        TestRoms.waitFor("the jump to memory") { (memory.getChildAt(0) as? TextView)?.text?.startsWith("02100000:") == true }

        val searchView = tab(activity, 1)
        // Reset sets the status to No scan at once; the list empties afterwards.
        searchView.findViewById<View>(R.id.btnResetScan).performClick()
        assertEquals("No scan", status.text)
        TestRoms.waitFor("the results to clear") { results.childCount == 0 }
    }

    @Test
    fun watchListAddsRefreshesRenamesAndDeletes() = debugging { activity ->
        val view = tab(activity, 2)
        val rv = view.findViewById<RecyclerView>(R.id.rvWatch)
        view.findViewById<View>(R.id.btnAddWatch).performClick()
        // The add dialog's first two fields are taken in layout order as the address and the
        // label.
        val (address, label) = inDialog(EditText::class.java)
        address.setText("0x02100040")
        label.setText("lives")
        confirm()
        // The value is written after the watch exists, and the row shows it in decimal as a U32.
        DebuggerBridge.writeValue(0x02100040, 3, ValueType.U32)
        val cell = { id: Int -> rv.getChildAt(0).findViewById<TextView>(id).text.toString() }
        TestRoms.waitFor("the live value") { rv.childCount == 1 && cell(R.id.tvWatchValue) == "3" }
        assertEquals("lives", cell(R.id.tvWatchLabel))
        // A second write checks that the row keeps refreshing rather than showing only the value
        // read when it was added.
        DebuggerBridge.writeValue(0x02100040, 4, ValueType.U32)
        TestRoms.waitFor("the refreshed value") { cell(R.id.tvWatchValue) == "4" }

        // A long press opens a rename dialog with a single field.
        rv.getChildAt(0).performLongClick()
        inDialog(EditText::class.java).single().setText("hearts")
        confirm()
        TestRoms.waitFor("the new label") { cell(R.id.tvWatchLabel) == "hearts" }
        val delete = rv.getChildAt(0).findViewById<View>(R.id.tvWatchDelete)
        delete.performClick()
        delete.performClick()  // a second tap while the row is being removed
        // The double tap must remove the one watch and nothing else.
        assertTrue(DebuggerState.watchList.isEmpty())
    }

    @Test
    fun breakpointPausesTheCoreUntilContinued() = debugging { activity ->
        val view = tab(activity, 3)
        view.findViewById<View>(R.id.btnAddBreakpoint).performClick()
        inDialog(EditText::class.java).single().setText("0x02000020")
        confirm()
        // Confirming registers the breakpoint with the core at once, before the run reaches it.
        assertEquals(listOf(0x02000020), DebuggerBridge.nativeGetBreakpoints().toList())
        val banner = view.findViewById<View>(R.id.pausedBanner)
        TestRoms.waitFor("the paused banner") { banner.visibility == View.VISIBLE }
        // The banner names the paused address and R15 equals it, so the core stopped on that
        // breakpoint.
        assertEquals("PAUSED at 0x02000020", view.findViewById<TextView>(R.id.tvPausedAt).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tvRegisters).text.contains("R15=0x02000020"))

        val rv = view.findViewById<RecyclerView>(R.id.rvBreakpoints)
        TestRoms.waitFor("the breakpoint row") { rv.childCount == 1 }
        // The breakpoint is deleted before continuing so the run can pass 0x02000020; Continue
        // hides the banner at once, with no wait.
        rv.getChildAt(0).findViewById<View>(R.id.tvBpDelete).performClick()
        view.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals(View.GONE, banner.visibility)
        assertTrue(DebuggerBridge.nativeGetBreakpoints().isEmpty())
        // R15 leaving the breakpoint address shows that the core ran on.
        TestRoms.waitFor("the run to go on") { DebuggerBridge.nativeGetArm9Regs()[15] != 0x02000020 }
    }

    @Test
    fun valueRules() {
        // Bare digits read as decimal, while ff and 0x1F read as hex. -1 becomes its 32-bit
        // pattern, F32 returns the float's raw bits, and a fraction given for an integer type
        // yields null.
        assertEquals(10, DebuggerBridge.parseValue("10", ValueType.U32))
        assertEquals(255, DebuggerBridge.parseValue("ff", ValueType.U8))
        assertEquals(31, DebuggerBridge.parseValue("0x1F", ValueType.U16))
        assertEquals(-1, DebuggerBridge.parseValue("-1", ValueType.U32))
        assertEquals(1.5f.toRawBits(), DebuggerBridge.parseValue("1.5", ValueType.F32))
        assertNull(DebuggerBridge.parseValue("1.5", ValueType.U32))
        // Formatting masks the value to the type's width and prints integers unsigned: 0x1FF as U8
        // is 255, -1 as U16 is 65535 and -1 as U32 is 4294967295; F32 shows four decimals.
        assertEquals("255", DebuggerBridge.formatRawBits(0x1FF, ValueType.U8))
        assertEquals("65535", DebuggerBridge.formatRawBits(-1, ValueType.U16))
        assertEquals("4294967295", DebuggerBridge.formatRawBits(-1, ValueType.U32))
        assertEquals("1.5000", DebuggerBridge.formatRawBits(1.5f.toRawBits(), ValueType.F32))
    }

    @Test
    fun littleEndianReadsAndSubwordWrites() = debugging { _ ->
        DebuggerBridge.writeValue(0x02200000, 0x11223344, ValueType.U32)
        // The 16-bit write at the odd address 0x02200001 overwrites only bytes 1 and 2 of 44 33 22
        // 11, giving 44 EF BE 11.
        DebuggerBridge.writeValue(0x02200001, 0xBEEF, ValueType.U16)
        assertEquals(listOf(0x44, 0xEF, 0xBE, 0x11), DebuggerBridge.readBytes(0x02200000, 4).map { it.toInt() and 0xFF })
        assertEquals(0xEF44, DebuggerBridge.readU16(0x02200000))
        assertEquals(0x11BEEF44L, DebuggerBridge.readU32(0x02200000))
        // An address below the lowest RAM page reads as 0 rather than failing.
        assertEquals(0L, DebuggerBridge.readU32(0x01000000))
    }
}
