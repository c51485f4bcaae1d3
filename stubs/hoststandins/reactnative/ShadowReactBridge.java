// Stand-in for React Native's host (see README): the native bridge library that ReactBridge
// loads does not load on the JVM; the Java-map-backed containers beside this file replace it.
package hoststandins.reactnative;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    /**
     * The empty body loads no native library, where React Native's staticInit loads one.
     */
    @Implementation
    protected static void staticInit() {
    }
}
