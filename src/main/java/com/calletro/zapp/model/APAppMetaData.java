/*
 * Builds configuration file URLs from one static host that setHost sets; every builder method goes
 * through buildUrl.
 */
package com.calletro.zapp.model;

/**
 * Where the app's configuration files are hosted: each stands at {@code <host>/<directory>/<file>}.
 */
public class APAppMetaData {
    private static String host;

    public static void setHost(String s3Host) {
        host = s3Host;
    }

    public static String buildUrl(String directory, String fileName) {
        // host is null until setHost runs, so setHost must be called first. Trailing slashes are
        // removed, so host h// with directory pipes and file f.json gives h/pipes/f.json.
        return host.replaceAll("/+$", "") + "/" + directory + "/" + fileName;
    }

    public static String buildPipesEndpointUrl(String fileName) {
        return buildUrl("pipes", fileName);
    }

    public static String buildCellStylesUrl(String layoutId) {
        return buildCellStylesUrl(layoutId, "cell_styles.json");
    }

    public static String buildCellStylesUrl(String layoutId, String fileName) {
        return buildUrl("layouts/" + layoutId, fileName);
    }

    public static String buildPresetsMappingUrl(String layoutId) {
        return buildUrl("layouts/" + layoutId, "presets_mapping.json");
    }
}
