// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: the engine's messenger between platform and Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * No Dart VM runs here: the Dart side is whoever calls {@link #dispatch} (the console) and, for
 * streams, the listeners given to {@link #setDartListeners}.
 */
public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private volatile DartEntrypoint entrypoint;
  private volatile Function<String, EventChannel.EventSink> dartListeners = channel -> null;

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    // As in Flutter, a running executor ignores a second entrypoint.
    if (entrypoint == null) {
      entrypoint = dartEntrypoint;
    }
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public EventChannel.EventSink dartListener(String channel) {
    return dartListeners.apply(channel);
  }

  /** The Dart side's stream listeners, by channel name. */
  public void setDartListeners(Function<String, EventChannel.EventSink> listeners) {
    dartListeners = listeners;
  }

  /** Each channel with a handler, and the object that answers it (the stream handler for a stream). */
  public Map<String, Object> channels() {
    Map<String, Object> channels = new TreeMap<>();
    handlers.forEach((name, handler) -> channels.put(name,
        handler instanceof EventChannel.StreamRequestHandler ? ((EventChannel.StreamRequestHandler) handler).handler : handler));
    return channels;
  }

  /**
   * A call from the Dart side. The reply is taken once; a call on a channel with no handler is not
   * implemented, and a handler's RuntimeException becomes an error reply, as with Flutter.
   */
  public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
    AtomicBoolean replied = new AtomicBoolean();
    MethodChannel.Result once = new MethodChannel.Result() {
      private void take() {
        if (replied.getAndSet(true)) {
          throw new IllegalStateException("Reply already submitted");
        }
      }

      @Override
      public void success(Object result) {
        take();
        reply.success(result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        take();
        reply.error(errorCode, errorMessage, errorDetails);
      }

      @Override
      public void notImplemented() {
        take();
        reply.notImplemented();
      }
    };
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      once.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(call, once);
    } catch (RuntimeException e) {
      // Details here are the exception's toString; Flutter's error reply sends null details, with
      // the stack trace alongside.
      once.error("error", e.getMessage(), String.valueOf(e));
    }
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }

    /** The app bundle's main(). */
    public static DartEntrypoint createDefault() {
      return new DartEntrypoint("flutter_assets", "main");
    }
  }
}
