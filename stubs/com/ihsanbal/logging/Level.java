// Stand-in for the LoggingInterceptor library's Level (an OkHttp logging interceptor that no registry serves).
package com.ihsanbal.logging;

/**
 * How much of each exchange LoggingInterceptor prints.
 */
public enum Level {
    /**
     * The request line and the response status line.
     */
    BASIC
}
