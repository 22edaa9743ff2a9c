/*
 * Opens the client connection to the launcher server with a Netty bootstrap, keeping the bootstrap
 * and channel in static fields, so a later connect call replaces them.
 */
package org.valroto.net;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.valroto.Settings;

public class ServerBootstrap {
	private static Channel channel;
	private static ClientBootstrap bootstrap;
			
	public static boolean connect() {
		
		try {
			bootstrap = new ClientBootstrap(
	                new NioClientSocketChannelFactory(
	                        Executors.newCachedThreadPool(),
	                        Executors.newCachedThreadPool()));
	
	        // Set up the pipeline factory.
			bootstrap.setPipelineFactory(new PipelineFactory());

	        // Start the connection attempt.
	        ChannelFuture future = bootstrap.connect(new InetSocketAddress("launcher.example", Settings.SERVER_PORT));
	        // Wait until the connection attempt succeeds or fails.
	        channel = future.awaitUninterruptibly().getChannel();
	        // On failure the channel is closed and the bootstrap's thread pools are released, so a
	        // failed attempt leaves no worker threads running.
	        if (!future.isSuccess()) {
	            channel.close();
	            bootstrap.releaseExternalResources();
	            return false;
	        }else {
	        	return true;
	        }
		}catch(Exception e) {
			// An exception thrown while setting up the connection also reports false.
			return false;
		}
    }
}
