/*
 * Handlers are added in order, so inbound bytes pass TLS first, then the decoders in list order,
 * and only reach the final handler as decoded messages. Outbound byte[] frames go through the
 * encoder and then TLS. The last handler turns channel activity into calls on the network event
 * handler. A read becomes onMessage, while an inactive channel or an exception becomes onError.
 */
package com.ralralin.unionsdk.network.netty;

import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.network.INetworkEventHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a client channel's pipeline: TLS when the option gives a context, the given decoders, an
 * encoder for the byte[] frames written, and a handler that hands each decoded message to the
 * network event handler and reports an inactive channel or an exception to it. The endpoint
 * reported is "host:port" of the channel's remote address.
 */
public class ClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger logger = LoggerFactory.getLogger(ClientInitializer.class);

    private final ISslOption sslOption;

    private final INetworkEventHandler networkEventHandler;

    private final List<ChannelHandler> decoders;

    public ClientInitializer(ISslOption sslOption, INetworkEventHandler networkEventHandler, List<ChannelHandler> decoders) {
        this.sslOption = sslOption;
        this.networkEventHandler = networkEventHandler;
        this.decoders = decoders;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // Either a null option or a null context gives a plain TCP pipeline.
        SslContext sslContext = sslOption == null ? null : sslOption.getSslContext();
        if (sslContext != null) {
            // TLS is added first, so every decoder after it sees decrypted bytes.
            pipeline.addLast(sslContext.newHandler(ch.alloc()));
        }
        for (ChannelHandler decoder : decoders) {
            pipeline.addLast(decoder);
        }
        pipeline.addLast(new MessageToByteEncoder<byte[]>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, byte[] msg, ByteBuf out) {
                // Frames are written exactly as given. Callers must pass fully encoded frames,
                // header included.
                out.writeBytes(msg);
            }
        });
        pipeline.addLast(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // The message is whatever the last decoder emitted, for example one whole frame as
                // a byte[] from BtnPbMessageDecoder.
                networkEventHandler.onMessage(msg, endpoint(ctx.channel()));
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                // The endpoint is computed before the event is passed on with super.
                String endpoint = endpoint(ctx.channel());
                logger.warn("【ClientInitializer】endpoint:{}, channel inactive", endpoint);
                networkEventHandler.onError(endpoint);
                super.channelInactive(ctx);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                String endpoint = endpoint(ctx.channel());
                logger.error("【ClientInitializer】endpoint:{}, channel exception", endpoint, cause);
                // The exception is reported and not passed further down the pipeline. This handler
                // does not close the channel itself.
                networkEventHandler.onError(endpoint);
            }
        });
    }

    private static String endpoint(Channel channel) {
        InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
        // getHostName may do a reverse lookup, so the endpoint may show a name rather than an IP.
        // The endpoint must match the keys the connection pool uses. A channel with no remote
        // address yields a null endpoint.
        return address == null ? null : address.getHostName() + ":" + address.getPort();
    }
}
