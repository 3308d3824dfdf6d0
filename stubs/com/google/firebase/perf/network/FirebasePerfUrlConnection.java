// Stand-in for the performance-monitoring SDK's URL connection wrapper: hands the connection back unmeasured.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static Object instrument(URLConnection connection) {
        // Hands the connection back unwrapped, unlike the SDK, which wraps it to record network
        // metrics.
        return connection;
    }
}
