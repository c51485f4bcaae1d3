/*
 * Profiling sink that records three timings for each logged event: time since the sink started,
 * time since the previous event from any thread, and time since the previous event on the same
 * thread. Each row is logged to Logcat at once. Each row is also queued as a CSV line to
 * profile.csv in the app's external files directory. The queued write runs on a dedicated handler
 * thread, so file I/O stays off the caller's thread. Writes and close synchronize on the output
 * stream. After close the looper stops, and log drops later events.
 */
package com.calletro.plugin.xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class TimingSink : ISink, Closeable {
    var outputStream: FileOutputStream
    private val handler: Handler
    @Volatile
    var lastTimeMillis: Long
    /**
     * Maps each thread id to the time of that thread's last event.
     */
    private val threadLastTimes: ConcurrentHashMap<Long, Long>
    private val startTime: Long

    init {
        // FileOutputStream truncates the file, so each new sink overwrites the previous profile.
        outputStream = FileOutputStream(getFile())
        val thread = HandlerThread("TimingSink")
        thread.start()
        handler = Handler(thread.looper)
        outputStream.write("time,total diff,thread id,thread name,thread diff,category,subsystem,message\n".toByteArray())
        lastTimeMillis = System.currentTimeMillis()
        threadLastTimes = ConcurrentHashMap<Long, Long>()
        startTime = System.currentTimeMillis()
    }

    companion object {
        private val fileLazy: File by lazy {
            File(AppContext.get().getExternalFilesDir(null), "profile.csv")
        }

        private fun writeLine(timingSink: TimingSink, message: String) {
            synchronized(timingSink.outputStream) {
                try {
                    timingSink.outputStream.write(message.toByteArray())
                    timingSink.outputStream.flush()
                } catch (e: IOException) {
                    Log.e("TimingSink", "Failed to write to file", e)
                }
            }
        }

        fun getFile(): File {
            return fileLazy
        }
    }

    @Throws(IOException::class)
    override fun close() {
        synchronized(outputStream) {
            handler.looper.quit()
            outputStream.close()
        }
    }

    override fun log(event: Event) {
        // Skips logging once close has quit the looper thread.
        if (!handler.looper.thread.isAlive) return
        val now = System.currentTimeMillis()
        val currentThread = Thread.currentThread()
        // put returns the previous time for this thread. For example, a previous time of 1000 and
        // now of 1250 gives a thread diff of 250. A thread's first event falls back to the global
        // last time.
        val lastTime = threadLastTimes.put(currentThread.id, now) ?: lastTimeMillis
        Log.e(
            "TimingSink",
            "s " + (now - startTime) +
                    " a " + (now - lastTimeMillis) +
                    " t " + currentThread.id + "(" + currentThread.name + ") " +
                    (now - lastTime) + " | " + event.category +
                    " | " + event.subsystem + " | " + event.message.take(45)
        )
        val s = ((now - startTime).toString() + "," +
                (now - lastTimeMillis) + "," +
                currentThread.id + "," +
                currentThread.name + "," +
                (now - lastTime).toString() + "," +
                event.category + "," +
                event.subsystem + ",\"" + event.message.take(128).replace("\"", "\"\"", false) + "\"\n")
        // The line is built here, with the caller's thread name, and written later on the handler
        // thread.
        handler.post { writeLine(this, s) }
        lastTimeMillis = now
    }

    @Throws(IOException::class)
    fun finalize() {
        close()
    }

}
