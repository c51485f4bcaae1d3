// Stand-in for React Native's host (see README): what the native bridge hands a readable array,
// read from the Java list of ShadowNativeArray.
package hoststandins.reactnative;

import com.facebook.react.bridge.ReadableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ReadableNativeArray.class)
public class ShadowReadableNativeArray extends ShadowNativeArray {
    @RealObject ReadableNativeArray realArray;

    @Implementation
    protected Object[] importArray() {
        return items.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
        return items.stream().map(ShadowNativeArray::typeOf).toArray();
    }

    /** Drops what ReadableNativeArray read before a change. */
    void changed() {
        for (String cache : new String[] {"mLocalArray", "mLocalTypeArray"}) {
            ReflectionHelpers.setField(ReadableNativeArray.class, realArray, cache, null);
        }
    }
}
