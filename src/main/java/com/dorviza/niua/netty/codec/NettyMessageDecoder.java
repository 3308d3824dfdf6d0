/*
 * Turns each inbound frame into a NettyMessage: the first two bytes give the message code, and the
 * remaining bytes are parsed as a protobuf message whose type comes from the prototype that the
 * MessageHandler's select returns for that code. Every frame yields exactly one message, with or
 * without a body.
 */
package com.dorviza.niua.netty.codec;

import com.google.protobuf.MessageLite;
import com.dorviza.niua.netty.data.NettyMessage;
import com.dorviza.niua.netty.data.SocketMessage;
import com.dorviza.niua.netty.handler.MessageHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import timber.log.Timber;

/**
 * 解码器
 */
public class NettyMessageDecoder extends MessageToMessageDecoder<ByteBuf> {

    private MessageHandler messageDispatcher;

    public NettyMessageDecoder(MessageHandler messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> list) throws Exception {

        // Reads a big-endian short and moves the reader index past it, so readableBytes below
        // counts only the body; e.g. a 10-byte frame leaves length 8.
        short code = in.readShort();
        Timber.d("Netty Receive a nettyMessage, 行情系统通知:%s", NettyMessage.getNettyMessageText(code));

        // copy protobuf to byte array
        byte[] protobufArray = null;
        int offset = 0;
        int length = in.readableBytes();
        // For a heap buffer the backing array is parsed in place without copying; arrayOffset plus
        // readerIndex points at the body, e.g. 0 + 2 = 2 right after the code was read.
        if (in.hasArray()) {
            protobufArray = in.array();
            offset = in.arrayOffset() + in.readerIndex();
        } else {
            protobufArray = new byte[length];
            in.getBytes(in.readerIndex(), protobufArray, 0, length);
        }

        // deserialization
        SocketMessage socketMessage = new NettyMessage();
        socketMessage.setCode(code);
        // A null or non-protobuf prototype leaves the body unset, and the code-only message is
        // still passed on.
        Object body = messageDispatcher.select(code);
        if (body != null) {
            if (body instanceof MessageLite) {
                MessageLite.Builder builder = ((MessageLite) body).newBuilderForType();
                socketMessage.setBody(builder.mergeFrom(protobufArray, offset, length).build());
            }
        }
        list.add(socketMessage);
    }
}
