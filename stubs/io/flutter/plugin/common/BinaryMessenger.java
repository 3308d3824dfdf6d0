// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: routes the Dart side's calls by channel name.
package io.flutter.plugin.common;

/**
 * The link between the platform side and the Dart side. Messages are plain objects here: there is
 * no Dart VM, so no codec runs between the two sides.
 */
public interface BinaryMessenger {
  /** Calls from the Dart side on {@code channel} go to {@code handler}; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** The Dart side's listener on stream {@code channel}: events the platform sends go to it. */
  EventChannel.EventSink dartListener(String channel);
}
