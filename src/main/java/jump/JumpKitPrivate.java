/*
 * Supplies JumpKit with the running Application, found through reflection on the platform's
 * ActivityThread class, and keeps a lazily created singleton of itself.
 */
package jump;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jump.insights.models.contextinformation.JKUserInfo;

class JumpKitPrivate {

    public static String TAG = "JumpKit";

    private Application app;
    private JKUserInfo userInfo;

    private static JumpKitPrivate instance;

    private JumpKitPrivate() {
    }

    public static Application getApplicationUsingReflection() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class activityThreadClass = null;
        Method currentApplicationMethod = null;
        Object object = null;
        activityThreadClass = Class.forName("android.app.ActivityThread");
        currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
        // currentApplication is static, so the receiver is null, and the null argument array means
        // no arguments are passed. Every reflective failure surfaces as a checked exception that
        // the caller must handle.
        object = currentApplicationMethod.invoke(null, null);
        return (Application) object;

    }

    /**
     * Get an singleton instance of <tt>JumpKitPrivate</tt>
     */
    public synchronized static JumpKitPrivate getInstance() {
        // Because the method is synchronized on the class, the null check and the creation happen
        // together, so concurrent first callers receive the same instance.
        if (instance == null) {
            instance = new JumpKitPrivate();
        }
        return instance;
    }
}
