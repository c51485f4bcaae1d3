/*
 * Recognises supported link schemes and turns a link URI into a UrlScheme holder with typed
 * fields. parseData uses the URI host as the action and passes the query string, split by
 * splitQuery into decoded key/value pairs, to UrlScheme.setData, which maps the known keys onto
 * fields and an ItemType. getUrlSchemeData chooses the link URI from an APPLink wrapper around the
 * intent and falls back to the intent data. handleInternalUrlScheme parses a raw string the same
 * way and hands the result to handleUrlSchemeData with isInternal set to true. The class also
 * defines request codes and extra names that the rest of the app shares.
 */
package com.calletro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calletro.util.applink.APPLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class UrlSchemeUtil {

    public static final String LINK_TITLE = "title";
    public static final String START_POSITION = "start_position";
    public static final String END_POSITION = "end_position";
    /**
     * Request codes for activity results; each constant has its own value so that results can be
     * told apart.
     */
    public static final int CATEGORY_REQUEST_CODE = 336;
    public static final int FEED_REQUEST_CODE = 335;
    public static final int SUPPORT_MAIL_REQUEST_CODE = 334;
    public static final int PLAYER_REQUEST_CODE = 333;
    public static final int CONFETTI_REQUEST_CODE = 338;
    public static final int VALIDATION_REQUEST_CODE = 339;
    public static final int MEDIAITEM_PLAYER_CODE = 340;
    public static final int LAUNCH_BROWSER_REQUEST_CODE = 341;
    /**
     * Names of extras or parameters used when passing the flow type and the snippet-mode flag.
     */
    public static final String VALIDATION_FLOW_TYPE = "validation_flow_type";
    public static final String IS_SNIPPEST_MODE = "snippestMode";

    public static boolean isUrlScheme(String uri) {
        // The prefix comes from an AppData property; if that property is missing, no URI counts as
        // an app scheme.
        String scheme = AppData.getProperty("url_scheme_prefix");
        return (uri != null && scheme != null && uri.startsWith(scheme));
    }

    public static boolean isHttpScheme(String uri) {
        // This is a plain prefix test, so any string that begins with "http" matches, including
        // every https URL.
        return (uri != null && (uri.startsWith("http") || uri.startsWith("https")));
    }

    public static boolean isSupportedScheme(String uri) {
        return (isHttpScheme(uri) || isUrlScheme(uri));
    }

    public static String getTitleFromURL(String url) {
        // Returns null when the URL has no "title" query parameter.
        return Uri.parse(url).getQueryParameter(LINK_TITLE);
    }

    public static Uri getUrlSchemeData(Intent intent) {
        APPLink applink = new APPLink(intent);
        // The APPLink value takes precedence, and the raw intent data is used only when APPLink
        // yields no URI.
        Uri uri = applink.getUrlScheme() != null ? applink.getUrlScheme() : intent.getData();

        return uri;
    }

    public static boolean handleInternalUrlScheme(Context context, String scheme) {
        UrlScheme urlScheme = parseData(Uri.parse(scheme));

        return handleUrlSchemeData(context, urlScheme, true);
    }

    public static boolean handleUrlSchemeData(Context context, UrlScheme scheme, boolean isInternal) {
        return false;
    }

    public static UrlScheme parseData(Uri uri) {
        UrlScheme scheme = new UrlScheme();

        if (uri != null) {
            // originalUri is set before parsing, so it is kept even when the parsing below fails.
            scheme.originalUri = uri;

            try {

                // Parse the action from the host
                scheme.setAction(uri.getHost());

                // Read the query parameters
                scheme.setData(splitQuery(uri));


            } catch (Exception e) {
                // Any exception is only logged, and a partly filled scheme is returned, e.g. with
                // the action set but no data if splitQuery throws.
                Log.d("UrlSchemeUtil", "Failded to parse data: " + uri);
            }
        }

        return scheme;
    }

    public static String addSnippestParams(int head, int tail) {
        // Example: addSnippestParams(10, 25) returns "start_position=10&end_position=25" with no
        // leading "?" or "&"; setData later reads these two keys and switches on snippet mode.
        return START_POSITION + "=" + head + "&" + END_POSITION + "=" + tail;
    }

    // Helpers

    public static Map<String, String> splitQuery(Uri url) throws UnsupportedEncodingException {
        // LinkedHashMap keeps the query order, which matters because setData applies the keys in
        // that order; it is also a HashMap, so the cast in setData succeeds.
        Map<String, String> queryParams = new LinkedHashMap<>();
        // The encoded query is split on "&" and "=" before decoding, so an encoded %26 inside a
        // value does not start a new pair.
        String query = url.getEncodedQuery();

        if (query != null) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // Keys stay encoded and only values are decoded; a pair without "=" maps to "",
                // and for a repeated key the last value wins, e.g. "a=b%20c&flag&a=x" gives
                // {a:"x", flag:""}.
                String key = idx >= 0 ? pair.substring(0, idx) : pair;
                // The one-argument URLDecoder.decode also turns "+" into a space.
                String value = idx >= 0 ? URLDecoder.decode(pair.substring(idx + 1)) : "";
                queryParams.put(key, value);
            }
        }

        return queryParams;
    }

    /**
     * Plain mutable holder for a parsed link; fields that no query key matched keep their defaults
     * of null or false.
     */
    public static class UrlScheme {

        public Action action;
        public ItemType itemType;
        public HashMap<String, String> data;
        public String eventid;
        public String feedid;
        public String feed_live_id;
        public String timelineid;
        public Uri originalUri;
        public boolean isSnippestMode = false;
        public boolean isPreview = false;
        public String startPosition;
        public String endPosition;
        public String itemId;
        public String tag;
        public String itemExternalID;
        public String recipient;
        public String open_external;
        public String broadcasterIds;
        public boolean isInternal = false;
        public String linkUrl;
        public boolean isNewFeed = false;

        public UrlScheme() {
        }

        public void setAction(String name) {
            // The host is compared case-insensitively with the enum names, so "play" maps to Play;
            // an unknown or null host leaves action unchanged.
            if (Action.Play.toString().equalsIgnoreCase(name)) {
                this.action = Action.Play;
            } else if (Action.View.toString().equalsIgnoreCase(name)) {
                this.action = Action.View;
            } else if (Action.Present.toString().equalsIgnoreCase(name)) {
                this.action = Action.Present;
            } else if (Action.Support.toString().equalsIgnoreCase(name)) {
                this.action = Action.Support;
            } else if (Action.register_to_tag.toString().equalsIgnoreCase(name)) {
                this.action = Action.register_to_tag;
            } else if (Action.unregister_to_tag.toString().equalsIgnoreCase(name)) {
                this.action = Action.unregister_to_tag;
            } else if (Action.PlayAll.toString().equalsIgnoreCase(name)){
                this.action = Action.PlayAll;
            }
        }

        public void setData(Map<String, String> queryParams) {
            // The caller must pass a HashMap, and splitQuery's LinkedHashMap qualifies; other Map
            // types fail this cast.
            this.data = (HashMap<String, String>) queryParams;

            // Several keys set itemType and itemId, and the last one processed wins, e.g.
            // "?voditemid=5&categoryid=7" ends with Category and itemId "7".
            for (String key : queryParams.keySet()) {
                // Most keys match case-sensitively; only externalid, LinkUrl/WebUrl and
                // NotificationAlert ignore case.
                if ("voditemid".equals(key) || "voditemids".equals(key)) {
                    this.itemType = ItemType.Vod;
                    this.itemId = queryParams.get(key);
                } else if ("externalid".equalsIgnoreCase(key)) {
                    this.itemExternalID = queryParams.get(key);
                } else if ("categoryids".equals(key)) {
                    this.itemType = ItemType.Category;
                    this.itemId = queryParams.get(key);
                } else if ("categoryid".equals(key)) {
                    this.itemType = ItemType.Category;
                    this.itemId = queryParams.get(key);
                } else if ("channelid".equals(key)) {
                    this.itemType = ItemType.Channel;
                    this.itemId = queryParams.get(key);
                } else if ("recipient".equals(key)) {
                    this.itemType = ItemType.MAIL;
                    this.recipient = queryParams.get(key);
                } else if ("start_position".equals(key)) {
                    // Either position key alone turns on snippet mode, even if the other key is
                    // absent.
                    this.isSnippestMode = true;
                    this.startPosition = queryParams.get(key);
                } else if ("end_position".equals(key)) {
                    this.isSnippestMode = true;
                    this.endPosition = queryParams.get(key);
                } else if ("broadcasterids".equals(key)) {
                    this.broadcasterIds = queryParams.get(key);
                } else if ("timelineid".equals(key) || "timeline_id".equals(key)) {
                    this.timelineid = queryParams.get(key);
                } else if ("preview".equals(key)) {
                    // parseBoolean gives true only for "true" in any letter case; any other value,
                    // including "1", gives false.
                    this.isPreview = Boolean.parseBoolean(queryParams.get(key));
                    Log.d("check","setSchemeData is "+this.isPreview);
                } else if ("newFeed".equals(key)) {
                    this.isNewFeed = StringUtil.booleanValue(queryParams.get(key));
                } else if ("eventid".equals(key) || "event_id".equals(key)) {
                    this.eventid = queryParams.get(key);
                } else if ("feedid".equals(key) || "feed_id".equals(key)) {
                    this.feedid = queryParams.get(key);
                } else if ("feed_live_id".equals(key) || "feedLiveId".equals(key)) {
                    this.feed_live_id = queryParams.get(key);
                } else if ("type".equals(key)) {
                    // Values of "type" other than "feed" or "category" are ignored.
                    if ("feed".equals(queryParams.get(key))) {
                        this.itemType = ItemType.Feed;
                    } else if ("category".equals(queryParams.get(key))) {
                        this.itemType = ItemType.Category;
                    }
                } else if ("tag".equals(key)) {
                    this.itemType = ItemType.tag;
                    this.tag = queryParams.get(key);
                } else if (ItemType.LinkUrl.toString().equalsIgnoreCase(key) ||
                        "WebUrl".equalsIgnoreCase(key)) {
                    // The key may be "LinkUrl" or "WebUrl" in any case, and its value becomes
                    // linkUrl.
                    this.itemType = ItemType.LinkUrl;
                    this.linkUrl = queryParams.get(key);
                } else if (ItemType.NotificationAlert.toString().equalsIgnoreCase(key)) {
                    this.itemType = ItemType.NotificationAlert;
                    this.itemId = queryParams.get(key);
                } else if (ItemType.StoreFront.name().equals(key)){
                    // The key must match "StoreFront" exactly; its value is ignored and only the
                    // type is set.
                    this.itemType = ItemType.StoreFront;
                }
            }
        }

        /**
         * setAction matches these names against the URI host without regard to case.
         */
        public enum Action {

            Play,
            Present,
            View,
            Support,
            register_to_tag,
            unregister_to_tag,
            PlayAll

        }

        /**
         * setData derives the item type from which query keys are present, or from the value of
         * "type".
         */
        public enum ItemType {

            Vod,
            Channel,
            Category,
            MAIL,
            Feed,
            tag,
            LinkUrl,
            StoreFront,
            NotificationAlert

        }
    }
}
