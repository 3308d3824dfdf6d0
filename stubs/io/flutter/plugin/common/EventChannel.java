// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: a named stream the Dart side listens to and cancels.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : new StreamRequestHandler(handler));
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  /** Answers the Dart side's "listen" and "cancel" calls on the channel; one active sink at a time. */
  public final class StreamRequestHandler implements MethodChannel.MethodCallHandler {
    public final StreamHandler handler;
    private final AtomicReference<EventSink> activeSink = new AtomicReference<>();

    StreamRequestHandler(StreamHandler handler) {
      this.handler = handler;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (call.method.equals("listen")) {
        EventSink sink = new Sink();
        // A new listen replaces the running stream, which is cancelled first.
        if (activeSink.getAndSet(sink) != null) {
          // Flutter's catches and logs a RuntimeException from this onCancel and goes on; here it
          // escapes to dispatch, leaving the new sink active and onListen uncalled.
          handler.onCancel(null);
        }
        try {
          handler.onListen(call.arguments, sink);
          result.success(null);
        } catch (RuntimeException e) {
          activeSink.set(null);
          result.error("error", e.getMessage(), null);
        }
      } else if (call.method.equals("cancel")) {
        if (activeSink.getAndSet(null) == null) {
          result.error("error", "No active stream to cancel", null);
          return;
        }
        // A RuntimeException here escapes to dispatch, whose error details are the exception's
        // toString; Flutter's cancel reply has null details.
        handler.onCancel(call.arguments);
        result.success(null);
      } else {
        result.notImplemented();
      }
    }

    /** Forwards to the Dart listener while it is the active sink and has not ended. */
    private final class Sink implements EventSink {
      private volatile boolean ended;

      private EventSink target() {
        return ended || activeSink.get() != this ? null : messenger.dartListener(name);
      }

      @Override
      public void success(Object event) {
        EventSink target = target();
        if (target != null) {
          target.success(event);
        }
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        EventSink target = target();
        if (target != null) {
          target.error(errorCode, errorMessage, errorDetails);
        }
      }

      @Override
      public void endOfStream() {
        EventSink target = target();
        ended = true;
        if (target != null) {
          target.endOfStream();
        }
      }
    }
  }
}
