package com.calletro.zapp.model;

/**
 * Where the app's configuration files are hosted.
 */
public class APAppMetaData {
    private static String host;

    public static void setHost(String s3Host) {
        host = s3Host;
    }
}
