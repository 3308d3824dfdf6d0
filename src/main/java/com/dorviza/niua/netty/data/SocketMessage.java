/*
 * Holds a short message code and an optional protobuf body as a plain mutable pair. The
 * constructors or the setters fill it, and nothing checks that a body fits its code.
 */
package com.dorviza.niua.netty.data;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * One frame of the quote socket: the message code and its protobuf body (null for none).
 */
public class SocketMessage {

    private short code;
    private MessageLiteOrBuilder body;

    /**
     * Leaves code at 0 and body null until the setters run.
     */
    public SocketMessage() {
    }

    public SocketMessage(short code) {
        this.code = code;
    }

    public SocketMessage(short code, MessageLiteOrBuilder body) {
        this.code = code;
        this.body = body;
    }

    public short getCode() {
        return code;
    }

    public void setCode(short code) {
        this.code = code;
    }

    public MessageLiteOrBuilder getBody() {
        return body;
    }

    public void setBody(MessageLiteOrBuilder body) {
        this.body = body;
    }
}
