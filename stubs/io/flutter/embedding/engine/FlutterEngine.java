// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: holds the Dart executor and the plugin registry.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * Unlike Flutter's, making an engine here registers no generated plugins.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins = new PluginRegistry(dartExecutor);

  /** No native engine loads here, so the context is not needed. */
  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }
}
