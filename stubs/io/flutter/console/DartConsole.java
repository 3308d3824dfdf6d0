// Stand-in for the app's Dart side: each console line is a call from Dart on one of the engine's channels.
package io.flutter.console;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Lines:
 * <pre>
 * &lt;channel&gt; &lt;method&gt; [json]   a method call; prints result / error / notImplemented
 * &lt;channel&gt; listen [json]     listens to a stream channel; each event, error and end prints
 * &lt;channel&gt; cancel            cancels it
 * :&lt;command&gt; [args]           a host command registered with {@link #command}; :wait &lt;ms&gt; is built in
 * </pre>
 * JSON numbers that fit an int arrive as Integer, other whole numbers as Long, the rest as Double,
 * as Flutter's standard codec delivers them. After each line, and while waiting for input, the
 * idle action runs (the host's main looper), so replies and events posted to it print.
 */
public final class DartConsole {
  private static final long POLL_MILLIS = 20;
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

  /** A host command, the line {@code :name args}. */
  public interface Command {
    void run(String args, PrintStream out) throws Exception;
  }

  private final DartExecutor dart;
  private final Runnable idle;
  private final PrintStream out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final Map<String, Command> commands = new TreeMap<>();

  public DartConsole(DartExecutor dart, PrintStream target, Runnable idle) {
    this.dart = dart;
    this.idle = idle;
    this.out = new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        target.write(b);
        printed.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        target.write(b, off, len);
        printed.write(b, off, len);
      }

      @Override
      public void flush() {
        target.flush();
      }
    }, true, StandardCharsets.UTF_8);
    dart.setDartListeners(channel -> new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        out.println("event " + channel + ": " + format(event));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        out.println("event error " + channel + ": " + errorCode + ", " + errorMessage + ", " + format(errorDetails));
      }

      @Override
      public void endOfStream() {
        out.println("end " + channel);
      }
    });
    command("wait", (args, o) -> idle(Long.parseLong(args.trim())));
  }

  public DartConsole command(String name, Command command) {
    commands.put(name, command);
    return this;
  }

  /** Runs one line, then idles; returns what printed since the last feed or idle. */
  public String feed(String line) {
    try {
      handle(line.trim());
    } catch (RuntimeException e) {
      out.println("failed: " + e);
    }
    idle.run();
    return taken();
  }

  /** Idles for about {@code millis}; returns what printed since the last feed or idle. */
  public String idle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      idle.run();
      Thread.sleep(POLL_MILLIS);
    } while (System.currentTimeMillis() < end);
    idle.run();
    return taken();
  }

  /** Runs each line of {@code in} until it ends, idling while waiting for the next. */
  public void run(InputStream in) throws InterruptedException {
    BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        for (String line; (line = r.readLine()) != null; ) {
          lines.add(Optional.of(line));
        }
      } catch (IOException e) {
        out.println("input: " + e);
      }
      lines.add(Optional.empty());
    }, "dart-console-input");
    reader.setDaemon(true);
    reader.start();
    while (true) {
      Optional<String> line = lines.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
      if (line == null) {
        idle.run();
      } else if (line.isPresent()) {
        feed(line.get());
      } else {
        return;
      }
      taken();
    }
  }

  private String taken() {
    synchronized (printed) {
      String text = printed.toString(StandardCharsets.UTF_8);
      printed.reset();
      return text;
    }
  }

  private void handle(String line) {
    if (line.isEmpty()) {
      return;
    }
    if (line.startsWith(":")) {
      String[] parts = line.substring(1).split("\\s+", 2);
      Command command = commands.get(parts[0]);
      if (command == null) {
        out.println("unknown command :" + parts[0] + ", known: " + commands.keySet());
        return;
      }
      try {
        command.run(parts.length > 1 ? parts[1] : "", out);
      } catch (Exception e) {
        out.println("failed :" + parts[0] + ": " + e);
      }
      return;
    }
    String[] parts = line.split("\\s+", 3);
    if (parts.length < 2) {
      out.println("usage: <channel> <method> [json] | :<command> [args]");
      return;
    }
    Object arguments;
    try {
      arguments = parts.length > 2 ? decode(JsonParser.parseString(parts[2])) : null;
    } catch (RuntimeException e) {
      out.println("bad json: " + e.getMessage());
      return;
    }
    String call = parts[0] + "." + parts[1];
    dart.dispatch(parts[0], new MethodCall(parts[1], arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        out.println("result " + call + ": " + format(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        out.println("error " + call + ": " + errorCode + ", " + errorMessage + ", " + format(errorDetails));
      }

      @Override
      public void notImplemented() {
        out.println("notImplemented " + call);
      }
    });
  }

  private static Object decode(JsonElement json) {
    if (json.isJsonNull()) {
      return null;
    }
    if (json.isJsonObject()) {
      Map<String, Object> map = new HashMap<>();
      json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), decode(e.getValue())));
      return map;
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      json.getAsJsonArray().forEach(e -> list.add(decode(e)));
      return list;
    }
    JsonPrimitive value = json.getAsJsonPrimitive();
    if (value.isBoolean()) {
      return value.getAsBoolean();
    }
    if (value.isString()) {
      return value.getAsString();
    }
    String number = value.getAsString();
    if (number.matches("-?\\d+")) {
      long whole = Long.parseLong(number);
      return whole == (int) whole ? (Object) (int) whole : (Object) whole;
    }
    return value.getAsDouble();
  }

  private static String format(Object value) {
    if (value == null || value instanceof String) {
      return GSON.toJson(value);
    }
    if (value instanceof byte[]) {
      return "<" + ((byte[]) value).length + " bytes>";
    }
    if (value instanceof Map) {
      StringJoiner joiner = new StringJoiner(",", "{", "}");
      ((Map<?, ?>) value).forEach((k, v) -> joiner.add(format(k) + ":" + format(v)));
      return joiner.toString();
    }
    if (value instanceof Collection || value.getClass().isArray()) {
      StringJoiner joiner = new StringJoiner(",", "[", "]");
      if (value instanceof Collection) {
        ((Collection<?>) value).forEach(v -> joiner.add(format(v)));
      } else {
        for (int i = 0; i < Array.getLength(value); i++) {
          joiner.add(format(Array.get(value, i)));
        }
      }
      return joiner.toString();
    }
    return String.valueOf(value);
  }
}
