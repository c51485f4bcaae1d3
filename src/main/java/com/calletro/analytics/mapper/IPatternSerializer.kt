/*
 * Lets Gson keep IPattern fields as plain strings and compile them again on read.
 */
package com.calletro.analytics.mapper

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Reads and writes an IPattern as its regular expression text. */
class IPatternSerializer : TypeAdapter<IPattern>() {
    override fun write(out: JsonWriter, value: IPattern?) {
        // A null pattern is written as JSON null.
        out.value(value?.pattern())
    }

    override fun read(reader: JsonReader): IPattern? {
        // A JSON null has to be consumed with nextNull, or the reader would still be on that
        // token.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return IPattern.compile(reader.nextString())
    }
}
