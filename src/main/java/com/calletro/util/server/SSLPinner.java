/*
 * Adds an OkHttp CertificatePinner, built from ssl_pins, to the given client builder.
 */
package com.calletro.util.server;

import com.calletro.util.AppData;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * Pins the certificates named in the app property "ssl_pins", entries "host=sha256/..." split by
 * ";"; without it nothing is pinned.
 */
public class SSLPinner {
    public static void apply(OkHttpClient.Builder builder) {
        String[] pins = AppData.getArrayProperty("ssl_pins", ";");
        if (pins.length == 0) {
            return;
        }
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        for (String pin : pins) {
            // The split limit of 2 keeps any later "=" inside the pin, so "h=sha256/x=" gives host
            // "h" and pin "sha256/x="; each entry needs at least one "=".
            String[] hostAndPin = pin.split("=", 2);
            pinner.add(hostAndPin[0].trim(), hostAndPin[1].trim());
        }
        builder.certificatePinner(pinner.build());
    }
}
