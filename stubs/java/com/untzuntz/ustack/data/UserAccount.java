// Stand-in for uStack's UserAccount (not served): accounts in collection "users", password stored as SHA-256 hex.
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.untzuntz.ustack.aaa.ResourceLink;
import com.untzuntz.ustack.util.HashSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAccount extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "users"; }

	private UserAccount() { }

	public UserAccount(DBObject obj) {
		putAll(obj);
	}

	public static UserAccount getUser(String userName) {
		return getByField("userName", userName);
	}

	public static UserAccount getByField(String field, String value) {
		return findOne(new UserAccount(), field, value);
	}

	public static UserAccount createUser(String actor, String userName, String password) {
		UserAccount user = new UserAccount();
		user.put("userName", userName);
		user.put("created", new Date());
		user.setPassword(actor, password);
		user.save(actor);
		return user;
	}

	public static void save(UserAccount user, String actor) {
		user.save(actor);
	}

	public String getUserName() {
		return getString("userName");
	}

	public String getUserId() {
		return getString("_id");
	}

	public Date getCreated() {
		return getDate("created");
	}

	public boolean isDisabled() {
		return "true".equals(getString("disabled"));
	}

	public void setPassword(String actor, String password) {
		put("password", HashSignature.sha256Digest(password));
	}

	public void setFirstName(String name) {
		put("firstName", name);
	}

	public void setLastName(String name) {
		put("lastName", name);
	}

	public String getFullName() {
		String name = ((get("firstName") == null ? "" : getString("firstName")) + " " + (get("lastName") == null ? "" : getString("lastName"))).trim();
		return name.length() > 0 ? name : getUserName();
	}

	public String getPrimaryEmail() {
		return getString("primaryEmailAddress");
	}

	public void setPrimaryEmail(String email) {
		put("primaryEmailAddress", email);
	}

	public boolean hasRole(String resourceName, String roleName) {
		return getList("resourceLinkList").contains(new BasicDBObject("name", resourceName).append("role", roleName));
	}

	public void addResourceLink(ResourceLink link) {
		BasicDBList list = getList("resourceLinkList");
		if (!list.contains(link))
			list.add(link);
		setList("resourceLinkList", list);
	}

	public List<DBObject> getDevices(String type) {
		List<DBObject> ret = new ArrayList<DBObject>();
		for (Object o : getList("deviceList"))
			if (type.equals(((DBObject) o).get("deviceType")))
				ret.add((DBObject) o);
		return ret;
	}

	public void addDeviceID(String type, String id) {
		BasicDBList list = getList("deviceList");
		DBObject dev = new BasicDBObject("deviceType", type).append("deviceId", id);
		if (!list.contains(dev))
			list.add(dev);
		setList("deviceList", list);
	}

	public void removeDeviceId(String type, String id) {
		BasicDBList list = getList("deviceList");
		list.remove(new BasicDBObject("deviceType", type).append("deviceId", id));
		setList("deviceList", list);
	}

	public void addAPIMapping(APIMapping map) {
		removeAPIMapping(map.getString("source"));
		BasicDBList list = getList("apiMappings");
		list.add(map);
		setList("apiMappings", list);
	}

	public void removeAPIMapping(String source) {
		BasicDBList list = getList("apiMappings");
		list.removeIf(m -> source.equals(((DBObject) m).get("source")));
		setList("apiMappings", list);
	}

}
