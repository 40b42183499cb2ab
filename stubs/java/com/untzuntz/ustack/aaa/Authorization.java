// Stand-in for uStack's Authorization (not served): a permission is held through a resource link to a role that lists it.
package com.untzuntz.ustack.aaa;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.exceptions.AuthorizationException;

public class Authorization {

	public static void authorizeUser(UserAccount user, String resourceName, DBObject context, UStackPermissionEnum perm) throws AuthorizationException {
		ResourceDefinition rd = ResourceDefinition.getByName(resourceName);
		if (rd != null)
			for (Object o : user.getList("resourceLinkList")) {
				DBObject link = (DBObject) o;
				RoleDefinition role = resourceName.equals(link.get("name")) ? rd.getRoleByName((String) link.get("role")) : null;
				if (role != null && role.get("permissionList") != null && ((BasicDBList) role.get("permissionList")).contains(perm.name()))
					return;
			}
		throw new AuthorizationException("User [" + user.getUserName() + "] lacks permission " + perm.name() + " on " + resourceName);
	}

}
