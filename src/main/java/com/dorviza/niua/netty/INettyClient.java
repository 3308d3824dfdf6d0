/*
 * Declares a reconnecting client that sends coded byte payloads after an optional delay and tells
 * registered listeners about connection changes and received data.
 */
package com.dorviza.niua.netty;

public interface INettyClient {
    void connect();
    void reconnect();
    void release();
    void sendMessage(short code, byte[] msg, long delayMillis);
    void addDataReceiveListener(OnDataReceiveListener listener);
    void removeDataReceiveListener(OnDataReceiveListener listener);

    interface OnDataReceiveListener<T>{
        void onConnected();
        void onDataReceived(T data);
        void onDisconnected();
    }
}
