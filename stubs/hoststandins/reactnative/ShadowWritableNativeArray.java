// Stand-in for React Native's host (see README): writes to a native array, kept in the Java list
// of ShadowNativeArray.
package hoststandins.reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected static HybridData initHybrid() {
        return null;
    }

    private void push(Object value) {
        items.add(value);
        changed();
    }

    @Implementation
    protected void pushNull() {
        push(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
        push(value);
    }

    @Implementation
    protected void pushDouble(double value) {
        push(value);
    }

    @Implementation
    protected void pushInt(int value) {
        push((double) value);
    }

    @Implementation
    protected void pushString(String value) {
        push(value);
    }

    /**
     * The array is kept by reference: React Native consumes a pushed array, but here it stays
     * usable and shared.
     */
    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
        push(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        push(value);
    }
}
