// Stand-in for the uStack API server (the host program, not served): starts the stand-ins that no setting points
// elsewhere, loads com.zennoren.api.Setup and serves its routes under /api/ with Netty 3, and no more.
package com.untzuntz.ustackserverapi;

import com.untzuntz.ustack.aaa.Authentication;
import com.untzuntz.ustack.exceptions.AuthenticationException;
import com.untzuntz.ustack.main.UOpts;
import com.untzuntz.ustack.util.HashSignature;
import com.zennoren.api.Setup;

import standin.MongoStandIn;
import standin.MusicServices;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

public class APIServer extends SimpleChannelUpstreamHandler {

	static Logger logger = Logger.getLogger(APIServer.class);

	private static final String[] MUSIC_SERVICE_SETTINGS = { "LastFMURL", "LastFMPreviewURL", "EchoNestURL", "ITunesURL", "AmazonURL" };

	public static void main(String[] args) throws Exception {
		DOMConfigurator.configure("log4j.xml");
		start(Integer.parseInt(UOpts.getString("APIPort", "8080")));
	}

	/** Starts the host on the port (0 = a free one) and returns the port it listens on */
	public static int start(int port) throws Exception {
		if (UOpts.getString("MongoHost") == null)
			MongoStandIn.start(Integer.parseInt(UOpts.getString("MongoPort", "0")));
		for (String name : MUSIC_SERVICE_SETTINGS)
			if (UOpts.getString(name) == null) {
				MusicServices.start(0);
				break;
			}

		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new HttpRequestDecoder(), new HttpChunkAggregator(1048576), new HttpResponseEncoder(), new APIServer());
			}
		});
		port = ((InetSocketAddress) bootstrap.bind(new InetSocketAddress("127.0.0.1", port)).getLocalAddress()).getPort();

		String base = "http://127.0.0.1:" + port;
		if (UOpts.getString("BaseURL") == null)
			System.setProperty("BaseURL", base);
		if (UOpts.getString("buyLinkUrlPrefix") == null)
			System.setProperty("buyLinkUrlPrefix", base);

		Setup setup = new Setup();
		setup.setup();
		logger.info("Tunes With Friends API " + setup.getAPIVersion() + " serving on " + base + "/api/");
		return port;
	}

	/** The host's signature: SHA-256 hex of the parameters other than sig, sorted by name as name=value joined by &, then the key */
	public static String signature(String key, Map<String, List<String>> params) {
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, List<String>> e : new TreeMap<String, List<String>>(params).entrySet()) {
			if ("sig".equals(e.getKey()))
				continue;
			if (str.length() > 0)
				str.append('&');
			str.append(e.getKey()).append('=').append(e.getValue().get(0));
		}
		return HashSignature.sha256Digest(str.append(key).toString());
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		HttpRequest req = (HttpRequest) e.getMessage();
		Channel channel = e.getChannel();
		QueryStringDecoder uri = new QueryStringDecoder(req.getUri());

		MethodDefinition def = uri.getPath().startsWith("/api/") ? APICalls.getRoute(uri.getPath().substring(5)) : null;
		if (def == null) {
			APIResponse.httpResponse(channel, APIResponse.error("Unknown API call : " + uri.getPath()), HttpResponseStatus.NOT_FOUND);
			return;
		}
		if (!def.isMethodEnabled(req.getMethod().getName())) {
			APIResponse.httpResponse(channel, APIResponse.error(req.getMethod().getName() + " not enabled for " + def.getPath()), HttpResponseStatus.METHOD_NOT_ALLOWED);
			return;
		}

		Map<String, List<String>> params = new HashMap<String, List<String>>(uri.getParameters());
		if (req.getContent().readable())
			params.putAll(new QueryStringDecoder("?" + req.getContent().toString(CharsetUtil.UTF_8)).getParameters());
		CallParameters callParams = new CallParameters(params);

		for (String name : def.getRequiredParameters())
			if (callParams.getParameter(name) == null) {
				APIResponse.httpError(channel, APIResponse.error("Missing required parameter : " + name));
				return;
			}

		if (def.getHashEnforcement() > 0 && !signature(def.getHashKey(), params).equals(callParams.getParameter("sig"))) {
			APIResponse.httpResponse(channel, APIResponse.error("Invalid request signature"), HttpResponseStatus.FORBIDDEN);
			return;
		}

		if (def.isAuthRequired()) {
			String userName = callParams.getUserName();
			String accessCode = callParams.getParameter("accesscode");
			try {
				if (userName == null || accessCode == null)
					throw new AuthenticationException("No credentials");
				if ("true".equalsIgnoreCase(callParams.getParameter("s2")))
					Authentication.authenticateUserHash(userName, new String(Base64.decodeBase64(accessCode.getBytes())));
				else
					Authentication.authenticateUser(userName, accessCode);
			} catch (AuthenticationException ae) {
				APIResponse.httpResponse(channel, APIResponse.error("Invalid Username/Password"), HttpResponseStatus.UNAUTHORIZED);
				return;
			}
			callParams.setAuthenticatedUser(userName);
		}

		try {
			Object api = def.getApiClass().getDeclaredConstructor().newInstance();
			def.getApiClass().getMethod(def.getMethodName(), MethodDefinition.class, Channel.class, HttpRequest.class, CallParameters.class)
				.invoke(api, def, channel, req, callParams);
		} catch (InvocationTargetException ite) {
			logger.warn("Call failed : " + def.getPath(), ite.getCause());
			APIResponse.httpError(channel, APIResponse.error(ite.getCause().getMessage()));
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		logger.warn("Channel error", e.getCause());
		e.getChannel().close();
	}

}
