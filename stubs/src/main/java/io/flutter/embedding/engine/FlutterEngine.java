// Stand-in for the Flutter embedding's FlutterEngine: a messenger, the navigation channel and a
// plugin registry that attaches plugins to the engine and, when one is attached, to the activity.
// There is no Dart VM or renderer.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the embedding's FlutterEngine, it starts no Dart VM and only keeps the shell args.
 * Attaching to an activity and dispatching results, permissions and new intents are methods of the
 * engine itself, not of getActivityControlSurface(). getShellArgs and getPluginClasses exist only
 * in this stub.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final Registry plugins;
    private final String[] shellArgs;

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.shellArgs = dartVmArgs == null ? new String[0] : dartVmArgs;
        this.plugins = new Registry(new FlutterPlugin.FlutterPluginBinding(
            context.getApplicationContext(), this, dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    /** The flags the engine was started with. */
    public String[] getShellArgs() {
        return shellArgs.clone();
    }

    /** The registered plugins' classes, in the order they were added. */
    public List<Class<? extends FlutterPlugin>> getPluginClasses() {
        return new ArrayList<>(plugins.plugins.keySet());
    }

    public void attachToActivity(Activity activity) {
        plugins.attachToActivity(activity);
    }

    public void detachFromActivity() {
        plugins.detachFromActivity();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener l : plugins.activityResultListeners) {
            handled = l.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener l : plugins.permissionListeners) {
            handled = l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    public void onNewIntent(Intent intent) {
        for (io.flutter.plugin.common.PluginRegistry.NewIntentListener l : plugins.newIntentListeners) {
            l.onNewIntent(intent);
        }
    }

    /**
     * This is only the plugin teardown of the embedding's destroy, since there is no VM or
     * renderer to shut down.
     */
    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    private static final class Registry implements PluginRegistry, ActivityPluginBinding {
        final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<>();
        final List<io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
        final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners = new CopyOnWriteArrayList<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private Activity activity;

        Registry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            if (plugin == null) return;
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }

        @Override
        public void removeAll() {
            for (Class<? extends FlutterPlugin> c : new ArrayList<>(plugins.keySet())) remove(c);
        }

        /**
         * Unlike the embedding, attaching while an activity is already attached does not detach
         * the old one first. ActivityAware plugins get onAttachedToActivity again without
         * onDetachedFromActivity, and the old listeners stay registered.
         */
        void attachToActivity(Activity activity) {
            this.activity = activity;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        void detachFromActivity() {
            if (activity == null) return;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            }
            activity = null;
            activityResultListeners.clear();
            permissionListeners.clear();
            newIntentListeners.clear();
        }

        @Override public Activity getActivity() { return activity; }
        @Override public void addRequestPermissionsResultListener(io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.add(l); }
        @Override public void removeRequestPermissionsResultListener(io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.remove(l); }
        @Override public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener l) { activityResultListeners.add(l); }
        @Override public void removeActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener l) { activityResultListeners.remove(l); }
        @Override public void addOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener l) { newIntentListeners.add(l); }
        @Override public void removeOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener l) { newIntentListeners.remove(l); }
    }
}
