// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its decoded arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;

  /** Decoded as Flutter's standard codec does: Map, List, String, Boolean, Integer, Long, Double. */
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under {@code key} of map arguments; null without arguments. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    }
    if (arguments instanceof Map) {
      return (T) ((Map<?, ?>) arguments).get(key);
    }
    // Flutter's also reads the key from a JSONObject; here that throws too.
    throw new ClassCastException();
  }
}
