// Stand-in for React Native's host (see README): the entries of a native map, which the native
// bridge keeps in C++, kept here in a Java map.
package hoststandins.reactnative;

import com.facebook.react.bridge.NativeMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;

@Implements(NativeMap.class)
public class ShadowNativeMap {
    /** Numbers as Double, nested containers as the native containers themselves. */
    final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

    @Implementation
    public String toString() {
        return "{ NativeMap: " + new JSONObject(entries) + " }";
    }
}
