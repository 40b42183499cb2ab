// Stand-in for uStack API server's answers (not served): JSON bodies written on the Netty 3 channel.
package com.untzuntz.ustackserverapi;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public class APIResponse {

	public static DBObject success() {
		return new BasicDBObject("status", "SUCCESS");
	}

	public static DBObject success(Object o) {
		DBObject ret = success();
		if (o instanceof DBObject && !(o instanceof List))
			ret.putAll((DBObject) o);
		else
			ret.put("data", o);
		return ret;
	}

	public static DBObject error(String text) {
		return new BasicDBObject("errorText", text);
	}

	public static void httpOk(Channel channel, DBObject body) {
		httpResponse(channel, body, HttpResponseStatus.OK);
	}

	public static void httpOk(Channel channel, String text, String contentType) {
		write(channel, HttpResponseStatus.OK, text, contentType, null);
	}

	public static void httpError(Channel channel, DBObject body) {
		httpResponse(channel, body, HttpResponseStatus.BAD_REQUEST);
	}

	public static void httpResponse(Channel channel, DBObject body, HttpResponseStatus status) {
		write(channel, status, JSON.serialize(body), "application/json", null);
	}

	public static void httpRedirect(Channel channel, String location) {
		write(channel, HttpResponseStatus.TEMPORARY_REDIRECT, "", "text/plain", location);
	}

	private static void write(Channel channel, HttpResponseStatus status, String text, String contentType, String location) {
		HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		res.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType + "; charset=UTF-8");
		if (location != null)
			res.headers().set(HttpHeaders.Names.LOCATION, location);
		res.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		channel.write(res).addListener(ChannelFutureListener.CLOSE);
	}

}
