/*
 * Logs the application's lifetime plus heap and device memory in megabytes, every 10 seconds on
 * one background thread. startMemoryLog creates and starts the thread when none is running, and
 * stopMemoryLog interrupts it, which ends MemoryLogRunnable's loop. formatMemoryInfo is a separate
 * one-shot summary of available over total device memory.
 */
package com.obrolio.utils

import android.app.ActivityManager
import android.content.Context
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.logging.Logger2
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Logs the runtime and system memory usage on a background thread
 */
object MemoryLogger {
    private val TAG = MemoryLogger::class.java.name
    /**
     * Logs the application lifetime and memory usage every 10 seconds
     * while the MEMORY log group is enabled
     */
    private object MemoryLogRunnable : Runnable {
        override fun run() {
            try {
                while (true) {
                    if (Logger2.isGroupEnabled(Logger2.LogGroup.MEMORY)) {
                        Logger2.logGroup(Logger2.LogGroup.OTHER, TAG,
                            "Application lifetime: "
                                + (System.currentTimeMillis()
                                - ObrolioLauncherApplication.createdAt)
                                + "ms")
                        Logger2.logGroup(Logger2.LogGroup.MEMORY_INFO, TAG, formatRuntimeMemory() + "||" + formatSystemMemory())
                    }
                    // An interrupt from stopMemoryLog makes sleep throw, and the catch ends run,
                    // so the thread dies; an interrupt that arrives during logging is kept as a
                    // flag and makes the next sleep throw at once.
                    Thread.sleep(10000L)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var memoryThread: Thread? = null
    private var loggerRunnable: Runnable = MemoryLogRunnable

    fun startMemoryLog() {
        // A Java Thread can start only once, so a missing or finished thread is replaced by a new
        // one; a live thread is left alone, so repeated calls never start a second logger.
        if (memoryThread == null || !(memoryThread?.isAlive ?: false)) {
            memoryThread = Thread(loggerRunnable)
        }
        if (memoryThread != null && !(memoryThread?.isAlive ?: false)) {
            memoryThread?.start()
            Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Memory log STARTED!")
        }
    }

    fun stopMemoryLog() {
        Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Memory log INTERRUPTED!")
        memoryThread?.interrupt()
    }

    private fun formatRuntimeMemory(): String {
        val runtime = Runtime.getRuntime()
        // Dividing by 1048576 turns bytes into megabytes, e.g. a maxMemory of 268435456 gives 256.
        // The first value is the heap limit and the second is the heap in use.
        val freeRamFormatted = formatMb(runtime.maxMemory() / 1048576L.toDouble())
        val usedRamFormatted = formatMb((runtime.totalMemory() - runtime.freeMemory()) / 1048576L.toDouble())
        return "$freeRamFormatted||$usedRamFormatted"
    }

    private fun formatSystemMemory(): String {
        val mi = ActivityManager.MemoryInfo()
        val application = ObrolioLauncherApplication.getInstance()
        val activityManager = application.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        val freeRamFormatted = formatMb(mi.totalMem / 1048576L.toDouble())
        val usedRamFormatted = formatMb(
            mi.totalMem / 1048576L.toDouble() - (mi.availMem / 1048576L.toDouble()))
        return "$freeRamFormatted||$usedRamFormatted"
    }

    private fun formatMb(numberInMb: Double): String {
        val dFormatSymbols = DecimalFormatSymbols(Locale.US)
        val df = DecimalFormat("#.##", dFormatSymbols)
        // CEILING rounds up at two decimals, so 1.231 gives "1.24", and whole values drop the
        // fraction, so 256.0 gives "256"; Locale.US keeps the point as the separator under any
        // device locale.
        df.roundingMode = RoundingMode.CEILING
        return df.format(numberInMb)
    }

    fun formatMemoryInfo(): String? {
        val mi = ActivityManager.MemoryInfo()
        val application = ObrolioLauncherApplication.getInstance()
        val activityManager = application.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        val freeRamFormatted = DeviceUtils.formatBytes(mi.availMem)
        val ramLeft = DeviceUtils.formatBytes(mi.totalMem)
        return "$freeRamFormatted/$ramLeft"
    }
}
