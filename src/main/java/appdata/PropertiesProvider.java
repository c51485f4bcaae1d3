/*
 * Answers a property key for JS straight from AppData.
 */
package appdata;

import android.content.Context;

import com.calletro.util.AppData;

/** The app's properties, for JS. */
public class PropertiesProvider {
    public static String get(Context context, String key) {
        return AppData.getProperty(key);
    }
}
