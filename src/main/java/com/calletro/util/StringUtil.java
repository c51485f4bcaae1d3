/*
 * Static string helpers for the app: joining and splitting delimited lists, breaking URLs and URIs
 * into key-value pairs (as a Bundle or a map), formatting clock times and durations, recognizing
 * media URLs by suffix or scheme, and case-insensitive matching through quoted regular
 * expressions. It also looks up localized text through AppData's localization provider, with
 * different fallbacks per method, and walks a view tree to set a typeface. The methods share no
 * state. The common rule is isEmpty, which treats null, "" and a single space as empty and makes
 * several parsers return an empty result.
 */
package com.calletro.util;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static final String TAG = "StringUtil";

    public static boolean booleanValue(String s) {
        // Calling equalsIgnoreCase on the constant makes null return false, and any other text,
        // such as "yes", is also false.
        return "y".equalsIgnoreCase(s)
                || "1".equalsIgnoreCase(s)
                || "true".equalsIgnoreCase(s)
                || "on".equalsIgnoreCase(s);
    }

    public static String capitalyzeFirstLetter(String s) {
        // Null input throws NullPointerException and "" throws StringIndexOutOfBoundsException.
        // Both are RuntimeExceptions caught below and turned into "". For example, "hELLO" gives
        // "Hello".
        try {
            s = s.toLowerCase();
            String firstLetter = s.substring(0, 1).toUpperCase();
            s = firstLetter + s.substring(1);

        } catch (RuntimeException exception) {
            return "";
        }

        return s;
    }

    public static String concatString(ArrayList<String> data, String delim) {
        int i = 0;
        String strResult = "";

        // A null or empty list gives "". Null elements are appended as "null".
        if (data != null && data.size() > 0) {
            for (String str : data) {
                if (i > 0) strResult += delim;
                strResult += str;
                i++;
            }
        }

        return strResult;
    }

    /**
     * Replaces every occurrence of each key with its single-character value. HashMap iteration
     * order is unspecified, and each replacement runs on the result of the previous one. A null
     * data argument throws.
     */
    public static String deAccentesizeSpanish(String data) {
        Map<String, String> russian = new HashMap<String, String>();
        russian.put("\u00e2\u0080\u00a1", "a");
        russian.put("\u00c5\u00bd", "e");
        russian.put("\u00e2\u0080\u0099", "i");
        russian.put("\u00e2\u0080\u0094", "o");
        russian.put("\u00c5\u0093", "u");
        russian.put("\u00c5\u00b8", "u");
        russian.put("\u00e2\u0080\u0093", "n");
        russian.put("\u00c3\u00a7", "A");
        russian.put("\u00c6\u0092", "E");
        russian.put("\u00c3\u00aa", "I");
        russian.put("\u00c3\u00ae", "O");
        russian.put("\u00c3\u00b2", "U");
        russian.put("\u00e2\u0080\u00a0", "U");
        russian.put("\u00e2\u0080\u009e", "N");
        russian.put("\u00c3\u0080", "?");
        russian.put("\u00c3\u0081", "!");
        for (Entry<String, String> entry : russian.entrySet()) {
            data = data.replace(entry.getKey(), entry.getValue());
        }
        return data;
    }

    // The algo simply splits the url into key value pairs by splitting it twice
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            // Items with no value are skipped, and only the text up to a second "=" is kept, so
            // "a=1&b&d=&c=2=3" yields a=1 and c=2. Values are not URL-decoded, and a repeated key
            // keeps its last value.
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                if (v != null && v.length > 1) {
                    params.putString(v[0], v[1]);
                }
            }
        }
        return params;
    }

    /**
     * A null array gives "", and null elements are appended as "null".
     */
    public static String fromArray(String[] array, String delimiter) {
        String result = "";
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0) result += delimiter;
                result += array[i];
            }
        }
        return result;
    }

    public static String fromArrayList(
            ArrayList<String> list,
            String delimiter) {

        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) result += delimiter;
                result += list.get(i);
            }
        }
        return result;
    }

    public static String fromList(
            List<String> list,
            String delimiter) {

        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) result += delimiter;
                result += list.get(i);
            }
        }
        return result;
    }

    //trying to get text For key from remote provided json. if the lookup fails, returning an empty string
    public static String getTextFromKey(String key) {
        try {
            String str;
            // The key is passed as both arguments. A null result returns the key itself, and an
            // exception is logged and gives "".
            str = getRemoteTextForKey(key, key);
            if (str != null) {
                return str;
            } else {
                return key;
            }
        } catch (Exception e) {
            Log.e("Localization Loading", "failed to fetch key: " + key + " string from Json");
        }
        return "";
    }

    //trying to get text For key from remote provided json. if the lookup fails,
    // getting the values from strings.xml according to key
    public static String getTextFromKeyWithFallback(String key) {
        try {
            String str;
            str = getRemoteTextForKey(key, key);
            if (str != null) {
                return str;
            } else {
                return key;
            }
        } catch (Exception e) {
            Log.e("Localization Loading", "failed to fetch key: " + key + " string from Json");
            Log.e("Localization Loading", "fetching string from string.xml file");
            // Reached only when the remote lookup throws. The resource ID comes from
            // OSUtil.getStringResourceIdentifier.
            return AppContext.get().getString(OSUtil.getStringResourceIdentifier(key));
        }
    }

    public static boolean hasTextForKey(String key) {
        try {
            // Without a localization provider, getRemoteTextForKey returns the key, so this
            // returns true for any non-null key.
            String str = getRemoteTextForKey(key, key);
            //No need to find out if remote string equals to key - it'll be null if does not exist
            return str != null;
        } catch (Exception e) {
            Log.e("Localization Loading", "failed to fetch key: " + key + " string from Json");
        }
        return false;
    }

    private static String getRemoteTextForKey(String str, String string) {
        AppData.ILocalizationProvider localizationProvider = AppData.getAppLocalization();
        if (localizationProvider != null) {
            // The second argument is passed through to the provider. Every caller in this class
            // passes the key for both arguments.
            return localizationProvider.get(str, string);
        } else {
            APLogger.error(TAG, "Default localization provider is not available");
            return string;
        }
    }

    public static boolean isAlphanumeric(String data) {
        if (isEmpty(data))
            return false;

        // Only ASCII letters and digits match, so "abc_1" and "é1" are false.
        return data.matches("[a-zA-Z0-9]+");
    }

    public static boolean isEmpty(String data) {
        // Only a single space counts as blank; "  " is not empty.
        return (data == null || data.length() == 0 || data.equals(" "));
    }

    public static boolean isM3u8Url(String data) {
        boolean result = false;

        if (!isEmpty(data)) {
            // Matches the extension only in all-lowercase or all-uppercase form, at the end or
            // before a query. "a.m3u8?t=x" is true, and "a.M3u8" is false.
            result = data.endsWith(".m3u8") || data.endsWith(".M3U8") || data.contains(".m3u8?") || data.contains(".M3U8?");
        }

        return result;
    }

    public static boolean isMp4Url(String data) {
        boolean result = false;

        if (!isEmpty(data)) {
            result = data.endsWith(".mp4") || data.endsWith(".MP4") || data.contains(".mp4?") || data.contains(".MP4?");
        }

        return result;
    }

    public static boolean isRTSPUrl(String data){
        boolean result = false;
        if (!isEmpty(data)) {
            result = data.startsWith("rtsp://");
        }
        return result;
    }

    public static boolean isSubsetOf(Collection<String> subSet,
                                     Collection<String> set) {

        // An empty subSet returns true. A null argument throws.
        for (String subItem : subSet) {
            if (!set.contains(subItem))
                return false;
        }
        return true;
    }

    public static String parseDateTime(Date data, boolean seconds) {
        StringBuffer result = new StringBuffer();

        if (data != null) {
            // The Date getters use the default time zone. Hours and minutes are padded to two
            // digits, so 9:05 gives "09:05", and seconds are appended as the bare number after a
            // colon.
            int hours = data.getHours();
            String hoursStr = hours + ":";
            // if hours get only one digit add a zero before it
            if (hours < 10) {
                hoursStr = "0" + hoursStr;
            }
            result.append(hoursStr);
            int minutes = data.getMinutes();
            String minutesStr = "" + minutes;
            // if minutes get only one digit add a zero before it
            if (minutes < 10) {
                minutesStr = "0" + minutesStr;
            }
            result.append(minutesStr);
            if (seconds) {
                result.append(":" + data.getSeconds());
            }
        }
        return result.toString();
    }

    public static String parseDuration(String data) {
        // Passes true, so parseDuration(long, boolean) reads the number as milliseconds without
        // scaling.
        return StringUtil.parseDuration(data, true);
    }

    public static ArrayList<String> parseToArrayList(
            String data,
            String token) {
        ArrayList<String> result = new ArrayList<String>();

        if (!isEmpty(data)) {
            // The token is a regular expression, so "." or "|" must be escaped by the caller.
            String[] chunks = data.split(token);
            for (String chunk : chunks) {
                result.add(chunk);
            }
        }
        return result;
    }

    // The url here is a uri actually
    public static Bundle parseUrl(String url, String oldScheme) {
        try {
            // replace the scheme so that it parses properly
            url = url.replace(oldScheme, "http");

            URL u = new URL(url);

            Bundle b = decodeUrl(u.getQuery());
            // Fragment pairs are added after query pairs, so a key present in both keeps the
            // fragment's value. decodeUrl returns an empty Bundle for a null query or fragment.
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    /**
     * Replacing the given pattern/expression to the actual string
     *
     * @param baseStr         The string to search and replace
     * @param expressionValue The replaced expression
     * @param expression      The expression that needs to be replaced
     */
    public static String replaceExpression(
            String baseStr,
            String expressionValue,
            String expression) {
        // This is a literal, non-regex replacement of every occurrence. Note the parameter order:
        // the value comes before the expression.
        return baseStr.replace(expression, expressionValue);
    }

    // Method to parse the url and seperating the base from the query params in the url
    public static UrlParseResult parseUrlParams(String url) {
        HashMap<String, String> params = null;
        String urlBuf = url;
        if (url != null && url.contains("?")) {
            // Everything after the first "?" is rejoined with "?", so "a?b=1?c=2" gives base "a"
            // and b = "1?c=2". When there is no "?", params stays null, and "a?" gives params with
            // one empty key mapped to "".
            String[] chunks = url.split("\\?");
            urlBuf = chunks[0];
            params = new HashMap<String, String>();
            String paramsStr = "";
            for (int i = 1; i < chunks.length; i++) {
                if (i > 1) paramsStr += "?";
                paramsStr += chunks[i];
            }
            chunks = paramsStr.split("&");
            for (String chunk : chunks) {
                // The limit of 2 keeps any "=" inside a value, so "t=a=b" gives t -> "a=b"; an
                // item without "=" has an empty value.
                String[] pair = chunk.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }

        UrlParseResult upr = new UrlParseResult(urlBuf, params);
        return upr;
    }

    public static void recursiveSetTextviewsTypeface(ViewGroup viewTree, Typeface font) {
        // Recurses depth-first into nested ViewGroups and sets the font on each TextView,
        // including subclasses such as Button. Other views are left unchanged.
        for (int i = 0; i < viewTree.getChildCount(); ++i) {
            View child = viewTree.getChildAt(i);
            if (child instanceof ViewGroup) {
                StringUtil.recursiveSetTextviewsTypeface((ViewGroup) child, font);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(font);
            }
        }
    }

    // if newString is null, all occurrences of oldString will be deleted
    public static String replaceIgnoreCase(String string, String oldString, String newString) {
        if (string != null && oldString != null && oldString.length() > 0) {
            if (newString == null) {
                newString = "";
            }
            // Pattern.quote makes oldString match literally. newString still goes to replaceAll,
            // where "$" and "\" have special meaning.
            Pattern p = Pattern.compile(Pattern.quote(oldString), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(string);
            string = m.replaceAll(newString);
        }
        return string;
    }

    public static String swapCharOrder(String string) {

        StringBuffer temp = new StringBuffer("");

        // Reverses by char, so "abc" gives "cba". A null argument throws.
        char[] chars = string.toCharArray();

        int charsLen = chars.length;

        for (int i = 1; i <= charsLen; i++) {

            temp.append(chars[charsLen - i]);

        }

        return temp.toString();

    }

    public static String[] toArray(String data, String delim) {
        // Empty input gives a zero-length array rather than [""].
        String[] result = {};
        if (!isEmpty(data)) {
            result = data.split(delim);
        }
        return result;
    }

    public static ArrayList<String> toArrayList(String data, String delim) {
        ArrayList<String> result = new ArrayList();
        if (isEmpty(data)) {
            return result;
        } else {
            String[] stringArray = data.split(delim);
            // Copies into a new ArrayList so the caller can add or remove items, which the
            // fixed-size Arrays.asList view does not allow.
            result = new ArrayList<String>(Arrays.asList(stringArray));
            return result;
        }
    }

    public static void urlEncodeStringMap(Map<String, String> map) {
        Iterator<Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            // Modifies the map in place. The one-argument encode uses the platform default charset
            // and turns spaces into "+". A null value throws.
            entry.setValue(URLEncoder.encode(entry.getValue()));
        }
    }

    /**
     * Result of parseUrlParams. params is null when the URL had no "?".
     */
    public static class UrlParseResult {
        public String url;
        public HashMap<String, String> params;

        public UrlParseResult(String url,
                              HashMap<String, String> params) {
            this.params = params;
            this.url = url;
        }
    }

    public static boolean equals(String str1, String str2) {

        // Returns false whenever str1 is null, even when both are null.
        if (str1 == null) {//The str1 is the reference string
            return false;
        }
        return str1.equals(str2);
    }

    public static boolean containsIgnoreCase(String origString, String substring) {
        if (origString != null && substring != null) {
            // Null in either argument gives false, and an empty substring gives true.
            Pattern p = Pattern.compile(Pattern.quote(substring), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(origString);
            return m.find();
        }
        return false;
    }

    public static String parseDuration(String duration, boolean milisHaveBeenRemoved) {
        String strDuration = "";
        try {
            // null, non-numeric input, decimals and values outside the int range throw
            // NumberFormatException, so the result stays "".
            int seconds = Integer.parseInt(duration);

            strDuration = parseDuration(seconds, milisHaveBeenRemoved);
        } catch (NumberFormatException nfe) {
            //nothing to do
        }
        return strDuration;
    }

    public static String parseDuration(long duration, boolean milisHaveBeenRemoved) {

        String strDuration = "";
        // Negative durations give "".
        if (duration >= 0) {

            if (!milisHaveBeenRemoved)
                duration *= 1000;

            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
                    % TimeUnit.MINUTES.toSeconds(1);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
                    % TimeUnit.HOURS.toMinutes(1);
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            // Hours are not wrapped at 24. For example, 3725000 with true gives "01:02:05", and
            // 125 with false gives "02:05".
            if (hours > 0) {
                strDuration = String.format("%02d:%02d:%02d", hours,
                        minutes, seconds);
            } else {
                strDuration = String.format("%02d:%02d",
                        minutes, seconds);
            }
        }
        return strDuration;
    }

    public static boolean isANumber(String str) {
        try {
            // Accepts only values in the int range, so "2147483648" gives false here but true in
            // isALongNumber.
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isALongNumber(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static int getShortYearFormat(int fullFormatYear) {
        // Keeps the last two digits, so 2024 gives 24 and 1905 gives 5.
        int partion = (fullFormatYear / 100) * 100;
        return fullFormatYear - partion;
    }

    public static String pascalCaseToUnderscore(String str) {
        // Inserts "_" between a lowercase letter and the following run of capitals, then
        // lowercases everything. "PascalCase" gives "pascal_case", and "myHTTPValue" gives
        // "my_httpvalue".
        return str.replaceAll("([a-z])([A-Z]+)", "$1_$2").toLowerCase();
    }

    public static String deleteNonEnglishNumericCharacters(String input){
        // The nested brackets form a union class, so ASCII digits and letters, hyphens and the one
        // escaped character are kept, and everything else is removed. For example, "Año 2-1" gives
        // "Ao2-1".
        return input.replaceAll("[^[0-9][-][\\x2e][a-z][A-Z]]", "");
    }

    public static String parseTimeOfDay(Date data){
        // Uses the default time zone and does not pad either part, so 9:05 gives "9:5".
        return  data.getHours() + ":" + data.getMinutes();
    }

}
