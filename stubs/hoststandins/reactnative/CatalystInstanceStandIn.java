// Stand-in for React Native's host (see README): React Native's JavaScript runtime and native
// bridge do not load on the JVM. This plays the bridge's part as JS would meet it: the project's
// ReactPackages are registered with a ReactApplicationContext, @ReactMethods are called through
// React Native's own JavaModuleWrapper (which checks their arguments and delivers promises and
// callbacks), and every call the code makes to a JS module (events, callbacks) is recorded.
package hoststandins.reactnative;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ModuleHolder;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;

import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstanceStandIn implements InvocationHandler {
    /** A call that the code made to a JS module, as RCTDeviceEventEmitter.emit(name, data). */
    public static class JsCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JsCall(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    /** What a @ReactMethod handed back to JS: the arguments of its callback, or of its promise's resolve or reject. */
    public static class Reply {
        public volatile List<Object> resolved;
        public volatile List<Object> rejected;

        public boolean isDone() {
            return resolved != null || rejected != null;
        }
    }

    public final ReactApplicationContext context;
    public final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final Map<Integer, Reply> replies = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> resolving = new ConcurrentHashMap<>();
    private final CatalystInstance instance;
    /**
     * Both queues use the main thread spec, where React Native gives JS and native modules their
     * own background threads.
     */
    private final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.builder()
        .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
        .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
        .build(), e -> { throw new RuntimeException(e); });
    private int nextCallbackId;
    private UIManagerModule uiManager;

    /**
     * Starts the bridge for [packages], their modules initialized as React Native does, with React
     * Native's own UI manager.
     */
    public static CatalystInstanceStandIn start(Context application, ReactPackage... packages) {
        CatalystInstanceStandIn host = new CatalystInstanceStandIn(application);
        host.add(packages);
        UIManagerModule uiManager = new UIManagerModule(host.context, new ArrayList<>(host.viewManagers.values()), -1);
        host.modules.put(uiManager.getName(), uiManager);
        uiManager.initialize();
        host.uiManager = uiManager;
        return host;
    }

    /** Registers [view] under [tag] with the UI manager, as the views that JS creates are. */
    public void addView(int tag, View view) {
        Object operations = ReflectionHelpers.callInstanceMethod(uiManager.getUIImplementation(), "getUIViewOperationQueue");
        NativeViewHierarchyManager views = ReflectionHelpers.callInstanceMethod(operations, "getNativeViewHierarchyManager");
        views.addRootView(tag, view);
    }

    private CatalystInstanceStandIn(Context application) {
        context = new ReactApplicationContext(application);
        instance = (CatalystInstance) Proxy.newProxyInstance(
            CatalystInstance.class.getClassLoader(), new Class<?>[] {CatalystInstance.class}, this);
        context.initializeWithInstance(instance);
    }

    /** Makes [activity] the current activity, as the host does when it resumes it. */
    public void setCurrentActivity(Activity activity) {
        // The field is set directly, so unlike ReactContext.onHostResume no LifecycleEventListener
        // hears of a resume.
        ReflectionHelpers.setField(ReactContext.class, context, "mCurrentActivity", new WeakReference<>(activity));
    }

    public void add(ReactPackage... packages) {
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // A module with the name of one already added replaces it here, where React
                // Native's registry throws unless the module may override.
                modules.put(module.getName(), module);
                module.initialize();
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    /**
     * Calls [method] of the module named [module] with JS values (String, Double, Boolean, null,
     * Map, List); the promise or callback that the method takes is added as JS adds it.
     */
    public Reply call(String module, String method, Object... args) {
        JavaModuleWrapper wrapper = new JavaModuleWrapper(instance, new ModuleHolder(modules.get(module)));
        int index = 0;
        while (!method.equals(ReflectionHelpers.getField(wrapper.getMethodDescriptors().get(index), "name"))) index++;
        Reply reply = new Reply();
        List<Object> jsArgs = new ArrayList<>(Arrays.asList(args));
        for (Method candidate : modules.get(module).getClass().getMethods()) {
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)) continue;
            for (Class<?> type : candidate.getParameterTypes()) {
                if (type == Promise.class) {
                    jsArgs.add(callback(reply, true));
                    jsArgs.add(callback(reply, false));
                } else if (type == Callback.class) {
                    jsArgs.add(callback(reply, true));
                }
            }
        }
        // The method runs at once on the calling thread, not on a native modules queue as the
        // bridge would run it.
        wrapper.invoke(index, Arguments.makeNativeArray(jsArgs));
        // The end of a JS batch, after which the UI manager carries out what the batch asked.
        uiManager.onBatchComplete();
        return reply;
    }

    private synchronized double callback(Reply reply, boolean resolves) {
        int id = nextCallbackId++;
        replies.put(id, reply);
        resolving.put(id, resolves);
        return id;
    }

    /** The JS calls to [module] and [method], in order. */
    public List<JsCall> calls(String module, String method) {
        List<JsCall> found = new ArrayList<>();
        for (JsCall call : jsCalls) {
            if (call.module.equals(module) && call.method.equals(method)) found.add(call);
        }
        return found;
    }

    /** A native container as JS receives it: maps and lists of String, Double, Boolean and null. */
    public static Object toJs(Object value) {
        if (value instanceof ReadableNativeMap) return ((ReadableNativeMap) value).toHashMap();
        if (value instanceof ReadableNativeArray) return ((ReadableNativeArray) value).toArrayList();
        return value;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "invokeCallback":
                List<Object> values = ((ReadableNativeArray) args[1]).toArrayList();
                Reply reply = replies.get((Integer) args[0]);
                // The values settle the reply here instead of reaching JS.
                if (resolving.get((Integer) args[0])) reply.resolved = values; else reply.rejected = values;
                return null;
            case "getJSModule":
                Class<?> module = (Class<?>) args[0];
                return Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module}, (jsModule, jsMethod, jsArgs) -> {
                    List<Object> recorded = new ArrayList<>();
                    if (jsArgs != null) for (Object arg : jsArgs) recorded.add(toJs(arg));
                    jsCalls.add(new JsCall(module.getSimpleName(), jsMethod.getName(), recorded));
                    return null;
                });
            case "getReactQueueConfiguration":
                return queues;
            case "hasNativeModule":
                return findModule((Class<?>) args[0]) != null;
            case "getNativeModule":
                return args[0] instanceof String ? modules.get(args[0]) : findModule((Class<?>) args[0]);
            case "getNativeModules":
                return modules.values();
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "CatalystInstanceStandIn";
            // Every other instance method does nothing and gives false or null, so isDestroyed
            // stays false and no JS function ever runs.
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : null;
        }
    }

    private NativeModule findModule(Class<?> type) {
        for (NativeModule module : modules.values()) {
            if (type.isInstance(module)) return module;
        }
        return null;
    }
}
