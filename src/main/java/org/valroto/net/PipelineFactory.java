/*
 * Builds a new Netty pipeline for each channel: incoming bytes are cut into lines of at most 8192
 * bytes, decoded to strings and handed to a Connection, while strings written back are encoded to
 * bytes.
 */
package org.valroto.net;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;

public class PipelineFactory implements ChannelPipelineFactory {

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// Splits the stream into lines, so each message that reaches Connection is one line.
		pipeline.addLast("framer", new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
		pipeline.addLast("decoder", new StringDecoder());
		pipeline.addLast("encoder", new StringEncoder());
		// Added last, so it receives decoded strings; a new Connection per pipeline keeps handler
		// state separate for each channel.
		pipeline.addLast("handler", new Connection());
		return pipeline;
	}
}
