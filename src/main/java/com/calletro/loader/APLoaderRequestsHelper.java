/*
 * Builds query strings and signed parameter maps for server requests. signRequestParams copies the
 * caller's parameters into a TreeMap and adds device, app and time fields under api[...] keys. It
 * renders them in sorted key order with prepareUrlParamsWithoutEncoding and hashes that string,
 * together with the url and the apiPrivateKey property, into api[sig]. The scheme and authority
 * helpers derive URI parts from the server host base URL.
 */
package com.calletro.loader;

import android.content.Context;
import android.net.Uri;

import com.calletro.identityservice.UUIDUtil;
import com.calletro.util.AppContext;
import com.calletro.util.AppData;
import com.calletro.util.OSUtil;
import com.calletro.util.server.ServerUtil;

import digest.HashUtils;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class APLoaderRequestsHelper {

    public static String prepareUrlParams(Map<String, String> params) {

        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
        }
        Uri uri = builder.build();
        // Uri.Builder puts a leading ? before the encoded query, so the result begins with &
        // instead; for example, {a=1} gives &a=1.
        String path = uri.toString().replace("?", "&");

        return path;
    }

    /*In case where you want to receive query string without the auto encoding you can use this method */
    public static String prepareUrlParamsWithoutEncoding(Map<String, String> params) {
        // Keys and values are written raw, in the map's iteration order, and a null value appears
        // as the text null. For a TreeMap {b=2, a=1} the result is a=1&b=2.
        StringBuffer urlParams = new StringBuffer();
        if (params != null) {
            int count = 0;
            for (String key : params.keySet()) {
                if (count > 0) {
                    urlParams.append("&");
                }

                String value = params.get(key);

                urlParams.append(key);
                urlParams.append("=");
                urlParams.append(value);
                count++;
            }
        }
        return urlParams.toString();
    }

    public static Map<String, String> signRequestParams(String url, Map<String, String> params, Object controller) {

        // Sorted keys make the signed string independent of the caller map's order. Caller keys
        // equal to an added api[...] key are overwritten.
        SortedMap<String, String> signedParams = new TreeMap<>();

        if (params != null) {
            signedParams.putAll(params);
        }

        Context context = AppContext.get();
        // Seconds since the epoch, narrowed to int before being sent.
        long timestamp = (long) new Date().getTime() / 1000;
        int intTime = (int) timestamp;

        signedParams.put(prepareAPIKey("timestamp"), String.valueOf(intTime));
        signedParams.put(prepareAPIKey("ver"), "1.2");
        signedParams.put(prepareAPIKey("udid"), OSUtil.getDeviceIdentifier(context));
        signedParams.put(prepareAPIKey("uuid"), UUIDUtil.getUUID(context));
        signedParams.put(prepareAPIKey("bundle"), OSUtil.getBundleId());
        String appVersion = OSUtil.getAppVersion(context);
        appVersion = manipulateVersionName(appVersion);
        signedParams.put(prepareAPIKey("bver"), appVersion);
        signedParams.put(prepareAPIKey("os_type"), "android");
       signedParams.put(prepareAPIKey("os_version"), OSUtil.getAPIVersion() + "");
     signedParams.put(prepareAPIKey("device_model"), OSUtil.getDeviceModel());

        String store= getStoreValue();
        signedParams.put(prepareAPIKey("store"), store);

        // Signature source: private key + url + sorted params + private key
        String signatureSource = new StringBuilder(AppData.getProperty("apiPrivateKey"))
                .append(url).append(APLoaderRequestsHelper.prepareUrlParamsWithoutEncoding
                        (signedParams)).append(AppData.getProperty("apiPrivateKey"))
                .toString();

        // api[sig] is added after hashing, so it is never part of its own source.
        String sig = HashUtils.md5(signatureSource);

        signedParams.put(prepareAPIKey("sig"), sig);

        return signedParams;
    }
    public static String getStoreValue(){
        return AppData.getApplicationStore().name();
    }

    public static String getUriAuthority() {
        String authority = ServerUtil.getHostBaseUrl();
        authority = authority.replace("http://", "");
        authority = authority.replace("https://", "");
        return authority.replace("/", "");
    }

    public static String getUriScheme() {
        return ServerUtil.getHostBaseUrl().startsWith("https://") ? "https" : "http";
    }
    // converts versionName to desired format.
    private static String manipulateVersionName(String appVersion){
        // Example: 1.2_debug becomes 1.2, and null passes through unchanged.
        return appVersion!=null ? appVersion.replace("_debug","").trim(): appVersion;
    }



    public static String prepareAPIKey(String key) {

        // Example: timestamp becomes api[timestamp].
        return new StringBuilder("api[").append(key).append("]").toString();
    }

}
