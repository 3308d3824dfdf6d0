// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngineCache: engines kept by id across activities.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
  private static final FlutterEngineCache instance = new FlutterEngineCache();

  private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

  public static FlutterEngineCache getInstance() {
    return instance;
  }

  public synchronized FlutterEngine get(String engineId) {
    return cachedEngines.get(engineId);
  }

  public synchronized void put(String engineId, FlutterEngine engine) {
    cachedEngines.put(engineId, engine);
  }
}
