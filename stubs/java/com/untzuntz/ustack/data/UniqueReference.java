// Stand-in for uStack's UniqueReference (not served): a record found by its random "uid", in collection "uniqueRefs"; types configured in "uniqueRefTypes".
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBObject;

import java.util.UUID;

public class UniqueReference extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "uniqueRefs"; }

	public static UniqueReference createUniqRef(String type) {
		UniqueReference ref = new UniqueReference();
		if (ref.getCollection().getDB().getCollection("uniqueRefTypes").findOne(new BasicDBObject("name", type)) == null)
			return null;
		ref.put("uid", UUID.randomUUID().toString().replace("-", ""));
		ref.put("type", type);
		return ref;
	}

	public static UniqueReference getByUID(String uid) {
		return findOne(new UniqueReference(), "uid", uid);
	}

	public static void save(UniqueReference ref, String actor) {
		ref.save(actor);
	}

	public String getUid() {
		return getString("uid");
	}

}
