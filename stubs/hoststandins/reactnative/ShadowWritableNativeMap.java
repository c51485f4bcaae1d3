// Stand-in for React Native's host (see README): writes to a native map, kept in the Java map of
// ShadowNativeMap.
package hoststandins.reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected static HybridData initHybrid() {
        return null;
    }

    private void put(String key, Object value) {
        entries.put(key, value);
        changed();
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
        put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
        put(key, value);
    }

    /**
     * Here and in putNativeArray the container is kept by reference: React Native consumes it, but
     * here it stays usable and shared.
     */
    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        entries.putAll(((ShadowNativeMap) Shadow.extract(source)).entries);
        changed();
    }
}
