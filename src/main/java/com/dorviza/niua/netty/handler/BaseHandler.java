/*
 * Bridges Netty channel events to a MessageHandler: activation, each read message and deactivation
 * are reported to it after the event is passed down the pipeline, and any exception closes the
 * channel.
 */
package com.dorviza.niua.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import timber.log.Timber;

public class BaseHandler<T> extends ChannelInboundHandlerAdapter {

    private MessageHandler messageDispatcher;

    public BaseHandler(MessageHandler messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        messageDispatcher.onConnected();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Forwards the message to the next inbound handler first, so later handlers and the
        // dispatcher both receive it.
        super.channelRead(ctx, msg);
        messageDispatcher.handle(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        messageDispatcher.onDisconnected();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        // Closing an active channel fires channelInactive, which then reports onDisconnected.
        ctx.close();
        Timber.e("exceptionCaught: %s", cause.getMessage());
    }
}
