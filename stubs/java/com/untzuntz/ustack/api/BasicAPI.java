// Stand-in for uStack's BasicAPI (not served): the library's own handlers (hash test, forgot password, e-mail confirmation).
package com.untzuntz.ustack.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.NotificationTemplate;
import com.untzuntz.ustack.data.UniqueReference;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.main.UNotificationSvc;
import com.untzuntz.ustackserverapi.APIResponse;
import com.untzuntz.ustackserverapi.CallParameters;
import com.untzuntz.ustackserverapi.MethodDefinition;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class BasicAPI {

	public void hashtest(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {
		APIResponse.httpOk(channel, APIResponse.success());
	}

	public void forgotPassword(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {
		UserAccount user = UserAccount.getUser(callParams.getParameter("userName"));
		if (user == null) {
			APIResponse.httpError(channel, APIResponse.error("Unknown user"));
			return;
		}
		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("userName", user.getUserName());
		svc.setData("fullName", user.getFullName());
		svc.setData("resetUrl", def.getData("url") + "?userName=" + URLEncoder.encode(user.getUserName(), StandardCharsets.UTF_8));
		svc.setData("clientIP", getClientIPObject(channel, req));
		svc.sendEmail(null, NotificationTemplate.getNotificationTemplate((String) def.getData("template")),
				new BasicDBObject("destination", user.getPrimaryEmail()).append("destinationName", user.getFullName()));
		APIResponse.httpOk(channel, APIResponse.success());
	}

	public void confirmEmailAddress(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {
		UniqueReference ref = UniqueReference.getByUID(callParams.getParameter("uid"));
		UserAccount user = ref == null || !"twf-emailverifier".equals(ref.getString("type")) ? null : UserAccount.getUser(ref.getString("userName"));
		if (user == null) {
			APIResponse.httpError(channel, APIResponse.error("Unknown e-mail confirmation"));
			return;
		}
		user.put("emailConfirmed", "true");
		user.save(user.getUserName());
		APIResponse.httpRedirect(channel, ref.getString("successUrl"));
	}

	public static DBObject getClientIPObject(Channel channel, HttpRequest req) {
		return new BasicDBObject("ipAddress", ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress());
	}

}
