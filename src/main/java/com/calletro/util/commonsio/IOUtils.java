/*
 * Reads a whole byte stream into a String using Guava's CharStreams.
 */
package com.calletro.util.commonsio;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    /**
     * Reads the stream to its end as UTF-8 text; the stream is left open.
     */
    public static String toString(InputStream input) throws IOException {
        // An InputStreamReader built with a Charset replaces malformed bytes instead of throwing,
        // so only read failures come out as IOException.
        return CharStreams.toString(new InputStreamReader(input, StandardCharsets.UTF_8));
    }
}
