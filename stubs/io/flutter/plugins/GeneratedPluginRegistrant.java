// Stand-in for Flutter's generated io.flutter.plugins.GeneratedPluginRegistrant: registers the Dart packages' plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * No Dart package is part of this build, so there is nothing to register here; the app's own seven
 * plugins are registered by FlutterViewActivity.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
