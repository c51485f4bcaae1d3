/*
 * Returns the host_base_url property, or an empty string when it is unset; EncodingFormat has only
 * Default.
 */
package com.calletro.util.server;

import com.calletro.util.AppData;

/**
 * The API server the app talks to, from the app properties.
 */
public class ServerUtil {
    public enum EncodingFormat {
        Default
    }

    public static String getHostBaseUrl() {
        return AppData.getProperty("host_base_url", "");
    }
}
