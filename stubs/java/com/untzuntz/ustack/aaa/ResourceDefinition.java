// Stand-in for uStack's ResourceDefinition (not served): a resource and its roleList, in collection "resourceDefs".
package com.untzuntz.ustack.aaa;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;

public class ResourceDefinition extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "resourceDefs"; }

	public static ResourceDefinition getByName(String name) {
		return findOne(new ResourceDefinition(), "name", name);
	}

	public RoleDefinition getRoleByName(String name) {
		DBObject role = findByName(getList("roleList"), name);
		return role == null ? null : new RoleDefinition(role);
	}

	static DBObject findByName(BasicDBList list, String name) {
		if (list != null)
			for (Object o : list)
				if (name.equals(((DBObject) o).get("name")))
					return (DBObject) o;
		return null;
	}

}
