// Stand-in for uStack's ResourceLink (not served): links an account to a role of a resource ({name, role}).
package com.untzuntz.ustack.aaa;

import com.mongodb.BasicDBObject;

public class ResourceLink extends BasicDBObject {

	private static final long serialVersionUID = 1L;

	public ResourceLink(ResourceDefinition rd, String roleName) {
		put("name", rd.getString("name"));
		put("role", roleName);
	}

}
