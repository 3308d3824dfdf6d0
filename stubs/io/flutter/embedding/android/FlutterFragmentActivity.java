// Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity: the activity that hosts an engine.
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Takes the cached engine named by getCachedEngineId (or makes one), attaches this activity to its
 * plugins, then lets the subclass configure it. No Flutter view is drawn.
 */
public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String cachedEngineId = getCachedEngineId();
    if (cachedEngineId != null) {
      flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
      if (flutterEngine == null) {
        throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + cachedEngineId + "'");
      }
    } else {
      flutterEngine = new FlutterEngine(this);
      flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
    }
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().detachFromActivity(isChangingConfigurations());
    super.onDestroy();
  }

  /**
   * Always null, so onCreate makes an engine; Flutter's reads the id from the launching intent's
   * extras.
   */
  public String getCachedEngineId() {
    return null;
  }

  /**
   * Empty, unlike Flutter's, which registers the generated plugins by default.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }
}
