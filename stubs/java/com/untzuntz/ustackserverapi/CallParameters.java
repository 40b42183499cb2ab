// Stand-in for uStack API server's call parameters (not served): query string and form body of one call.
package com.untzuntz.ustackserverapi;

import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UserAccount;

import java.util.List;
import java.util.Map;

public class CallParameters {

	private final Map<String, List<String>> params;
	private String authenticatedUser;

	public CallParameters(Map<String, List<String>> params) {
		this.params = params;
	}

	public String getParameter(String name) {
		List<String> values = params.get(name);
		if (values == null || values.size() == 0)
			return null;
		return values.get(0);
	}

	public void setAuthenticatedUser(String userName) { authenticatedUser = userName; }

	public String getUserName() {
		if (authenticatedUser != null)
			return authenticatedUser;
		if (getParameter("username") != null)
			return getParameter("username");
		return getParameter("userName");
	}

	public DBObject getUser() {
		return UserAccount.getUser(getUserName());
	}

}
