/*
 * Every call logs to logcat first, and to the file only while initialize has an open writer.
 * initialize, shutdown and write synchronize on the object, so lines from different threads don't
 * interleave and no write races a close. If opening the file fails, writer stays null and logging
 * continues to logcat only.
 */
package com.zalvarix.dsnana.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App-wide logger: each line goes to android.util.Log and, between initialize and shutdown, to
 * files/logs/dsnana.log as "time level/tag: message".
 */
object FileLogger {
    private const val LOG_DIR = "logs"
    private const val LOG_FILE = "dsnana.log"
    /**
     * SimpleDateFormat isn't thread-safe; it is used only inside the synchronized write.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var writer: PrintWriter? = null

    /** Opens the log file for appending; a second call while it is open keeps the open file. */
    @Synchronized
    fun initialize(context: Context) {
        if (writer != null) return
        val dir = File(context.filesDir, LOG_DIR).apply { mkdirs() }
        // Append mode keeps earlier runs' lines, and autoflush pushes each println to disk; a
        // failure to create the directory or open the file leaves writer null.
        writer = runCatching { PrintWriter(FileWriter(File(dir, LOG_FILE), true), true) }.getOrNull()
    }

    @Synchronized
    fun shutdown() {
        writer?.close()
        writer = null
    }

    fun v(tag: String, msg: String) = write(Log.VERBOSE, "V", tag, msg, null)
    fun d(tag: String, msg: String) = write(Log.DEBUG, "D", tag, msg, null)
    fun i(tag: String, msg: String) = write(Log.INFO, "I", tag, msg, null)
    fun w(tag: String, msg: String) = write(Log.WARN, "W", tag, msg, null)
    fun e(tag: String, msg: String, error: Throwable? = null) = write(Log.ERROR, "E", tag, msg, error)

    @Synchronized
    private fun write(priority: Int, level: String, tag: String, msg: String, error: Throwable?) {
        // The stack trace goes into the logcat message itself, while the file gets the plain line
        // followed by printStackTrace output.
        Log.println(priority, tag, if (error == null) msg else "$msg\n${Log.getStackTraceString(error)}")
        val out = writer ?: return
        out.println("${timeFormat.format(Date())} $level/$tag: $msg")
        error?.printStackTrace(out)
    }
}
