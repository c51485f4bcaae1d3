/*
 * Acts as a Gson JsonWriter that builds React Native WritableMap and WritableArray trees instead
 * of producing text, so a Gson serializer can write an object straight into bridge values. Each
 * beginObject or beginArray pushes a MapWriter or ArrayWriter onto a stack, and names and values
 * go to the top entry. Each end call pops that entry and hands the finished container to the entry
 * beneath it, or, for the outermost container, stores it in result. get reads result once the
 * stack is empty.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.io.Writer
import java.util.Stack

class ReactNativeWriter : JsonWriter(NULL_WRITER) {

    var result: Any? = null

    companion object {
        /**
         * Passed to the base class only to satisfy its constructor; every method throws, so any
         * output that reaches the character stream fails instead of being written.
         */
        private val NULL_WRITER = object : Writer() {
            @Throws(IOException::class)
            override fun write(buffer: CharArray, offset: Int, counter: Int) {
                throw AssertionError()
            }

            @Throws(IOException::class)
            override fun flush() {
                throw AssertionError()
            }

            @Throws(IOException::class)
            override fun close() {
                throw AssertionError()
            }
        }
    }

    private val stack = Stack<IWriter>()

    @Throws(IOException::class)
    override fun flush() {
    }

    @Throws(IOException::class)
    override fun close() {
        // Closing with containers still open, such as after beginObject with no endObject, throws
        // an IOException.
        if (stack.isNotEmpty()) {
            throw IOException("Incomplete serialization")
        }
    }

    @Throws(IOException::class)
    override fun beginArray(): JsonWriter {
        stack.push(ArrayWriter())
        return this
    }

    @Throws(IOException::class)
    override fun endArray(): JsonWriter {
        check(stack.isNotEmpty())
        val writer = stack.pop()
        // The popped writer must match the end call, so endArray after beginObject throws.
        if (writer !is ArrayWriter) throw IllegalStateException()
        if (stack.isNotEmpty()) {
            currentWriter().put(writer.get() as WritableArray)
        } else {
            result = writer.get()
        }
        return this
    }

    @Throws(IOException::class)
    override fun beginObject(): JsonWriter {
        stack.push(MapWriter())
        return this
    }

    @Throws(IOException::class)
    override fun endObject(): JsonWriter {
        check(stack.isNotEmpty())
        val writer = stack.pop()
        if (writer !is MapWriter) throw IllegalStateException()
        if (stack.isNotEmpty()) {
            currentWriter().put(writer.get() as WritableMap)
        } else {
            result = writer.get()
        }
        return this
    }

    @Throws(IOException::class)
    override fun name(name: String): JsonWriter {
        check(stack.isNotEmpty())
        currentWriter().name(name)
        return this
    }

    @Throws(IOException::class)
    override fun nullValue(): JsonWriter {
        currentWriter().putNull()
        return this
    }

    @Throws(IOException::class)
    override fun value(value: String?): JsonWriter {
        return if (value == null) {
            nullValue()
        } else {
            currentWriter().put(value)
            this
        }
    }

    @Throws(IOException::class)
    override fun value(value: Boolean?): JsonWriter {
        if (value == null) {
            return nullValue()
        }
        currentWriter().put(value)
        return this
    }

    @Throws(IOException::class)
    override fun value(value: Number?): JsonWriter {
        if (value == null) {
            return nullValue()
        }
        // Every Number, whether Int, Long or Float, is sent as a double through value(Double), so
        // it gets the same NaN and infinity check.
        return value(value.toDouble())
    }

    @Throws(IOException::class)
    override fun value(value: Double): JsonWriter {
        require(!value.isNaN() && !value.isInfinite()) { "RN forbids NaN and infinities: $value" }
        currentWriter().put(value)
        return this
    }

    @Throws(IOException::class)
    override fun value(value: Long): JsonWriter {
        // Sent as a Double, like other numbers, so values outside the Int range are kept.
        currentWriter().put(value.toDouble())
        return this
    }

    private fun currentWriter(): IWriter {
        // The top of the stack is its last element; with nothing open this throws, so a bare value
        // written outside any array or object is rejected.
        return stack.last()
    }

    fun get(): Any? {
        // result stays null until the outermost container closes, so a writer that wrote nothing
        // returns null.
        check(stack.isEmpty()) { "Expected empty stack but was " + stack.size }
        return result
    }

    interface IWriter {
        fun put(value: String)
        fun put(value: Double)
        fun put(value: Int)
        fun put(value: Boolean)
        fun put(value: WritableMap)
        fun put(value: WritableArray)
        fun get(): Any?
        fun putNull()
        fun name(name: String)
    }
}
