/*
 * Callbacks used by the codec and BaseHandler: body prototype lookup, delivery and connection
 * events.
 */
package com.dorviza.niua.netty.handler;

public interface MessageHandler<T> {
    Object select(short code);

    void handle(T data);

    void onConnected();

    void onDisconnected();
}
