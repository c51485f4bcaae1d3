package jump.insights.integrations;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jump.JumpKit;
import jump.insights.models.contextinformation.JKContextContent;
import jump.insights.models.contextinformation.JKUserInfo;
import jump.insights.models.contextinformation.JKUserType;

/**
 * Parses information specific to comcast streaming
 */
public class Comcasts {

    /**
     * The lookbehind keeps the attribute name out of the match, so group 0 is only the quoted
     * value.
     */
    static Pattern trackingDataPattern = Pattern.compile("(?<=\"trackingData\" value=\")([^\"]+)");

    /**
     * Generates a content info instance using information provided in the received HashMap
     *
     * @param parsedTrackingInfo - The HashMap<String,String> containing the media information
     * @return the generated JKContextContent or null.
     */
    public static JKContextContent generateContentInfo(final HashMap parsedTrackingInfo) {
        JKContextContent result = null;

        String id = null;
        String smilPgId = null;

        // Falls back from pgid to mediaPid; the last fallback is id, which is always null here, so
        // a map with neither key returns null.
        if ((smilPgId = (String) parsedTrackingInfo.get("pgid")) == null) {
            String altId = null;
            if ((altId = (String) parsedTrackingInfo.get("mediaPid")) != null)
                smilPgId = altId;
            else
                smilPgId = id;
        }

        if (smilPgId == null) return null;
            else
                result = new JKContextContent(smilPgId, "", "", null, null, null, null, null, null, null);

        return result;
    }

    /**
     * Generates a user info instance using information provided in the received HashMap
     *
     * @param parsedTrackingInfo - The HashMap<String,String> containing the user information
     * @return the generated JKUserInfo or null.
     */
    public static JKUserInfo generateUserInfo(final HashMap parsedTrackingInfo) {
        JKUserInfo result = null;
        // A user is built only when uids is present; rc may be null.
        String userId = (String) parsedTrackingInfo.get("uids");
        String rc = (String) parsedTrackingInfo.get("rc");
        if (userId != null) {
            try {
                result = new JKUserInfo(JKUserType.REGISTERED, userId, rc, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses the trackingData from the SMIL info XML file.
     * @param  smillInfo - the information from trackingData in the SMIL file
     */
    public static void parseSmillInfo( @NonNull final String smillInfo) {
        // Guards against null despite the annotation, since callers may still pass null.
        if (smillInfo == null) return;
        final String trackingData = searchTrackingData(smillInfo);
        if (trackingData == null) return;
        final HashMap<String, String> parsedTrackingInfo = parseTrackingData(trackingData);

        final JKUserInfo userInfo = generateUserInfo(parsedTrackingInfo);
        if (userInfo != null) JumpKit.insights.setUserInfo(userInfo);

        final JKContextContent contentInfo = generateContentInfo(parsedTrackingInfo);
        if (contentInfo != null) jump.exoplayerextension.JumpKit.insights.setContentInfo(contentInfo);

    }

    public static void parseTrackingData() {};

    /**
     * Splits on the pipe character, then on equals; blocks without exactly one equals sign are
     * skipped, e.g. "a=1|b|c=2=3" yields only a to 1. A later duplicate key overwrites an earlier
     * one.
     */
    public static HashMap<String, String> parseTrackingData(final String trackingData) {
        final HashMap<String, String> result = new HashMap<String,String>();
        final String regex = "[|]";
        final Integer key = 0;
        final Integer value = 1;
        for (String trackingKBlock : trackingData.split(regex)) {
            final String keyValueRegex = "=";
            final String[] keyValue =  trackingKBlock.split(keyValueRegex);
            if (keyValue.length == 2) {
                result.put(keyValue[key],keyValue[value]);
            }
        }

        return result;
    }

     /**
      * Returns only the first trackingData value in the text, or null when none is found.
      */
     public static String searchTrackingData(final String text) {
        String result = null;
        Matcher matcher = trackingDataPattern.matcher(text);
        if(matcher.find()) {
            if (matcher.groupCount() == 1) {
                result = matcher.group(0);
            }
        }
        return result;
    }
}
