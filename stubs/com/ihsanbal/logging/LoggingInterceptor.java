// Stand-in for the LoggingInterceptor library (an OkHttp logging interceptor that no registry serves).
package com.ihsanbal.logging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;

/**
 * Prints one line per request and one per response through OkHttp's platform log, and nothing at
 * all when built with loggable(false).
 */
public class LoggingInterceptor implements Interceptor {

    private final Builder builder;

    private LoggingInterceptor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!builder.isLoggable) {
            return chain.proceed(request);
        }
        print(builder.requestTag, "--> " + request.method() + " " + request.url());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        print(builder.responseTag, "<-- " + response.code() + " " + response.message() + " "
                + response.request().url() + " (" + tookMs + "ms)");
        return response;
    }

    private void print(String tag, String line) {
        Platform.get().log(tag + ": " + line, builder.type, null);
    }

    public static class Builder {
        private boolean isLoggable;
        private Level level = Level.BASIC;
        private int type = Platform.INFO;
        private String requestTag = "Request";
        private String responseTag = "Response";

        public Builder loggable(boolean isLoggable) {
            this.isLoggable = isLoggable;
            return this;
        }

        public Builder setLevel(Level level) {
            // This stub stores the level but never reads it, so it always prints only the request
            // line and the status line; the library uses the level to choose how much to print,
            // such as headers and bodies.
            this.level = level;
            return this;
        }

        /**
         * The platform log level of the printed lines (Platform.INFO, Platform.WARN).
         */
        public Builder log(int type) {
            this.type = type;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
