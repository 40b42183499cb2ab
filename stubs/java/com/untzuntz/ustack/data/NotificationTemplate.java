// Stand-in for uStack's NotificationTemplate (not served): an event's subject/text, in collection "notificationTemplates".
package com.untzuntz.ustack.data;

public class NotificationTemplate extends UntzDBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCollectionName() { return "notificationTemplates"; }

	public static NotificationTemplate getNotificationTemplate(String eventName) {
		return findOne(new NotificationTemplate(), "eventName", eventName);
	}

	public String getEventName() {
		return getString("eventName");
	}

}
