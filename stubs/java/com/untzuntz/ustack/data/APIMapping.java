// Stand-in for uStack's APIMapping (not served): a user's access info for an outside API ("source"), kept on the account.
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBObject;

public class APIMapping extends BasicDBObject {

	private static final long serialVersionUID = 1L;

	public static APIMapping createMapping(String source) {
		APIMapping map = new APIMapping();
		map.put("source", source);
		return map;
	}

	public void setAccessInfo(String token, String secret) {
		put("accessToken", token);
		put("accessSecret", secret);
	}

}
