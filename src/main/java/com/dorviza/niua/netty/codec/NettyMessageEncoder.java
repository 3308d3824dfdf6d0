/*
 * Serializes a SocketMessage into the frame layout the decoder reads: a two-byte big-endian code
 * followed by the protobuf bytes of the body, if there is one.
 */
package com.dorviza.niua.netty.codec;

import com.google.protobuf.MessageLite;
import com.dorviza.niua.netty.data.SocketMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * 编码器
 */
public class NettyMessageEncoder extends MessageToMessageEncoder<SocketMessage> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, SocketMessage msg, List<Object> list) {
        // 写入code
        ByteBuf codeByte = Unpooled.copyShort(msg.getCode());
        ByteBuf bodyByte = null;
        // Only a built message or a builder is serialized; any other body, or none, sends the code
        // alone.
        if (msg.getBody() instanceof MessageLite) {
            bodyByte = Unpooled.wrappedBuffer(((MessageLite) msg.getBody()).toByteArray());
        } else if (msg.getBody() instanceof MessageLite.Builder) {
            bodyByte = Unpooled.wrappedBuffer(((MessageLite.Builder) msg.getBody()).build().toByteArray());
        }

        if (bodyByte == null) {
            list.add(codeByte);
            return;
        }
        // Joins both parts into one new buffer, e.g. code 7 with a 5-byte body gives 7 bytes
        // starting 0x00 0x07.
        list.add(Unpooled.copiedBuffer(codeByte, bodyByte));
    }
}
