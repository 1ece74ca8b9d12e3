/*
 * Smoke-tests app start-up under Robolectric. A fresh main screen with no ROM folder chosen must
 * show its empty-state text and hide the ROM list. The file logger must write timestamped,
 * levelled lines to its log file until it is shut down, and drop any call made after that.
 */
package com.zalvarix.dsnana

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.ui.MainActivity
import com.zalvarix.dsnana.utils.FileLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityStartsWithNoFolderEmptyState() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val empty = activity.findViewById<android.widget.TextView>(R.id.tvEmptyState)
            assertEquals(View.VISIBLE, empty.visibility)
            assertEquals(activity.getString(R.string.no_folder_selected), empty.text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.rvRoms).visibility)
        }
    }

    @Test
    fun fileLoggerWritesLevelledLinesUntilShutdown() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val log = File(context.filesDir, "logs/dsnana.log")
        // FileLogger is shared across the process, so it is shut down and its file deleted first,
        // which leaves only this test's lines in the log.
        FileLogger.shutdown()
        log.delete()
        FileLogger.initialize(context)
        FileLogger.i("Tag", "hello")
        FileLogger.e("Tag", "broken", IllegalStateException("boom"))
        FileLogger.shutdown()
        FileLogger.w("Tag", "after shutdown")
        // The file is read only after shutdown, so the check does not depend on when the earlier
        // lines reach disk.
        val text = log.readText()
        assertTrue(text, Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} I/Tag: hello""").containsMatchIn(text))
        assertTrue(text, text.contains("E/Tag: broken") && text.contains("IllegalStateException: boom"))
        assertTrue(text, !text.contains("after shutdown"))
    }
}
