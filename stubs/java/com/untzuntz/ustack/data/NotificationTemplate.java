// Stand-in for uStack's NotificationTemplate (not served): an event's subject/text, in collection "notificationTemplates".
package com.untzuntz.ustack.data;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public class NotificationTemplate extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "notificationTemplates"; }

	public static NotificationTemplate getNotificationTemplate(String eventName) {
		NotificationTemplate tpl = new NotificationTemplate();
		DBObject obj = tpl.getCollection().findOne(new BasicDBObject("eventName", eventName));
		if (obj == null)
			return null;
		tpl.putAll(obj);
		return tpl;
	}

	public String getEventName() {
		return getString("eventName");
	}

}
