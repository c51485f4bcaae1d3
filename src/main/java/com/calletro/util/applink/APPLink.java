/*
 * Wraps the intent that opened the app and rebuilds the intent's data URI in the scheme named by
 * the app property url_scheme_prefix.
 */
package com.calletro.util.applink;

import android.content.Intent;
import android.net.Uri;

import com.calletro.util.AppData;
import com.calletro.util.UrlSchemeUtil;

/**
 * An app link: a web address (https://host/play?voditemid=1) that opened the app, read as the
 * app's own URL scheme (tvbridge://play?voditemid=1): its last path segment is the action.
 */
public class APPLink {
    private final Intent intent;

    public APPLink(Intent intent) {
        this.intent = intent;
    }

    /**
     * The link in the app's URL scheme, or null when the intent carries no web address.
     */
    public Uri getUrlScheme() {
        Uri link = intent.getData();
        String prefix = AppData.getProperty("url_scheme_prefix");
        // The property has to be set as well; a missing prefix returns null, just as a missing or
        // non-web link does.
        if (link == null || prefix == null || !UrlSchemeUtil.isHttpScheme(link.toString())) {
            return null;
        }
        return new Uri.Builder().scheme(prefix).authority(link.getLastPathSegment()).encodedQuery(link.getEncodedQuery()).build();
    }
}
