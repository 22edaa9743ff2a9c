/*
 * Requests news once connected, forwards each message that carries the news prefix to the shared
 * frame with the prefix cut off, and closes the channel on any exception.
 */
package org.valroto.net;

import org.valroto.Frame;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class Connection extends SimpleChannelUpstreamHandler {

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		 super.handleUpstream(ctx, e);
	}
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		e.getChannel().write("GET NEWS\n");
	}
	
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// Relies on the pipeline having decoded the message to a String; anything else throws
		// ClassCastException.
		String packet = (String) e.getMessage();
		
		if (!packet.startsWith("NEWS:"))return;
		// substring(5) drops exactly the five-character prefix, so "NEWS:Patch" appends "Patch".
		Frame.getInstance().append(packet.substring(5));
	}
	
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		e.getChannel().close();
	}

}
