// Stand-in for uStack's UntzDBObject (not served): a BasicDBObject stored in its own collection of the app's database.
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.untzuntz.ustack.main.UOpts;
import com.untzuntz.ustack.util.BackendPager;

import java.util.List;

public abstract class UntzDBObject extends BasicDBObject {

	private static final long serialVersionUID = 1L;

	public abstract String getCollectionName();

	public DBCollection getCollection() {
		return MongoDB.getMongo().getDB(UOpts.getAppName()).getCollection(getCollectionName());
	}

	public void save(String actor) {
		put("updatedBy", actor);
		save();
	}

	public void save() {
		getCollection().save(this);
	}

	public void delete() {
		getCollection().remove(new BasicDBObject("_id", get("_id")));
	}

	public BasicDBList getList(String name) {
		BasicDBList list = (BasicDBList) get(name);
		return list == null ? new BasicDBList() : list;
	}

	public void setList(String name, BasicDBList list) {
		put(name, list);
	}

	/** Fills the empty object with the first document of its collection whose field holds the value; null when there is none */
	protected static <T extends UntzDBObject> T findOne(T obj, String field, Object value) {
		DBObject found = obj.getCollection().findOne(new BasicDBObject(field, value));
		if (found == null)
			return null;
		obj.putAll(found);
		return obj;
	}

	public static List<DBObject> search(DBObject query, BackendPager pager, DBCollection col, DBObject sort) {
		DBCursor cur = col.find(query == null ? new BasicDBObject() : query);
		if (sort != null)
			cur.sort(sort);
		return cur.skip(pager.getPage() * pager.getResultsPerPage()).limit(pager.getResultsPerPage()).toArray();
	}

}
