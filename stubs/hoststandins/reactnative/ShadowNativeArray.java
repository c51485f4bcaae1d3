// Stand-in for React Native's host (see README): the items of a native array, which the native
// bridge keeps in C++, kept here in a Java list.
package hoststandins.reactnative;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(NativeArray.class)
public class ShadowNativeArray {
    /** Numbers as Double, nested containers as the native containers themselves. */
    final ArrayList<Object> items = new ArrayList<>();

    @Implementation
    public String toString() {
        return new JSONArray(items).toString();
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof ReadableNativeMap) return ReadableType.Map;
        if (value instanceof ReadableNativeArray) return ReadableType.Array;
        // Any other value, whatever its class, is typed String here; the C++ array holds only
        // these kinds.
        return ReadableType.String;
    }
}
