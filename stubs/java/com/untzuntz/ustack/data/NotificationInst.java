// Stand-in for uStack's NotificationInst (not served): a user's subscription to an event, with its delivery types, in collection "notificationInsts".
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

public class NotificationInst extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "notificationInsts"; }

	public static List<NotificationInst> getNotifications(String eventName, String userName) {
		List<NotificationInst> ret = new ArrayList<NotificationInst>();
		for (DBObject obj : new NotificationInst().getCollection().find(new BasicDBObject("eventName", eventName).append("userName", userName))) {
			NotificationInst inst = new NotificationInst();
			inst.putAll(obj);
			ret.add(inst);
		}
		return ret;
	}

	public static List<NotificationInst> getNotification(String userName, String eventName, String deliveryType, String destination) {
		List<NotificationInst> ret = getNotifications(eventName, userName);
		ret.removeIf(inst -> !inst.getList("typeList").contains(new BasicDBObject("deliveryType", deliveryType).append("destination", destination)));
		return ret;
	}

	public static NotificationInst subscribe(NotificationTemplate template, String eventName, String userName) {
		NotificationInst inst = new NotificationInst();
		inst.put("eventName", eventName);
		inst.put("userName", userName);
		return inst;
	}

	public void addType(String deliveryType, String destination) {
		BasicDBList list = getList("typeList");
		list.add(new BasicDBObject("deliveryType", deliveryType).append("destination", destination));
		setList("typeList", list);
	}

}
