// Stand-in for uStack's RoleDefinition (not served): a role of a resource, with its permissionList and variableList.
package com.untzuntz.ustack.aaa;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public class RoleDefinition extends BasicDBObject {

	private static final long serialVersionUID = 1L;

	public RoleDefinition(DBObject obj) {
		putAll(obj);
	}

	public DBObject getVariableValue(String name) {
		return ResourceDefinition.findByName((BasicDBList) get("variableList"), name);
	}

}
