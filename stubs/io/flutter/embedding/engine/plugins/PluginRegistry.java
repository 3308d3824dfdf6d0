// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the engine's plugins and their activity.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
  private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;
  private boolean detachedForConfigChanges;

  public PluginRegistry(BinaryMessenger messenger) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(messenger);
  }

  /** Attaches the plugin to the engine, and to the activity if one is attached; a second of a class is ignored. */
  public void add(FlutterPlugin plugin) {
    if (plugins.containsKey(plugin.getClass())) {
      return;
    }
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (plugin instanceof ActivityAware && activityBinding != null) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  /**
   * Flutter's PluginRegistry has no activity methods; there the engine's activity control surface
   * attaches a hosting component together with its Lifecycle.
   */
  public void attachToActivity(Activity activity) {
    if (activityBinding != null) {
      detachFromActivity(false);
    }
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        if (detachedForConfigChanges) {
          ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
        } else {
          ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
      }
    }
    detachedForConfigChanges = false;
  }

  /**
   * Flutter's splits this into detachFromActivityForConfigChanges and detachFromActivity.
   */
  public void detachFromActivity(boolean forConfigChanges) {
    if (activityBinding == null) {
      return;
    }
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        if (forConfigChanges) {
          ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
        } else {
          ((ActivityAware) plugin).onDetachedFromActivity();
        }
      }
    }
    activityBinding = null;
    detachedForConfigChanges = forConfigChanges;
  }
}
