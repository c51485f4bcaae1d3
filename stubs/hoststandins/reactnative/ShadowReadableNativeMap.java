// Stand-in for React Native's host (see README): what the native bridge hands a readable map,
// read from the Java map of ShadowNativeMap.
package hoststandins.reactnative;

import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap extends ShadowNativeMap {
    @RealObject ReadableNativeMap realMap;

    @Implementation
    protected String[] importKeys() {
        return entries.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return entries.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        return entries.values().stream().map(ShadowNativeArray::typeOf).toArray();
    }

    /** Drops what ReadableNativeMap read before a change. */
    void changed() {
        for (String cache : new String[] {"mKeys", "mLocalMap", "mLocalTypeMap"}) {
            ReflectionHelpers.setField(ReadableNativeMap.class, realMap, cache, null);
        }
    }
}
