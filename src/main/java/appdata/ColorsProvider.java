/*
 * Resolves a colour resource by its name and formats it for JS.
 */
package appdata;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.calletro.util.AppContext;
import com.calletro.util.OSUtil;

/** The app's colour resources by name, as #AARRGGBB, for JS; null for a name that has none. */
public class ColorsProvider {
    public static String get(Context context, String key) {
        int id = OSUtil.getColorResourceIdentifier(key);
        // An id of 0 means there is no such resource; e.g. opaque red 0xFFFF0000 becomes
        // "#FFFF0000", eight upper-case hex digits.
        return id == 0 ? null : String.format("#%08X", ContextCompat.getColor(AppContext.get(), id));
    }
}
