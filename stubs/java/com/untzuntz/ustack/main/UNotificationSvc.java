// Stand-in for uStack's UNotificationSvc (not served): DELIVERY IS ONLY LOGGED (log4j INFO, this class's logger), one line per
// delivery: "deliver <type> to <destination> [<event/template>] <data as JSON>". No e-mail or push is sent.
package com.untzuntz.ustack.main;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.data.NotificationInst;
import com.untzuntz.ustack.data.NotificationTemplate;

import org.apache.log4j.Logger;

public class UNotificationSvc {

	static Logger logger = Logger.getLogger(UNotificationSvc.class);

	private final DBObject data = new BasicDBObject();

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public void notify(String eventName, DBObject lookup) {
		BasicDBObject query = new BasicDBObject("eventName", eventName);
		if (lookup != null)
			query.putAll(lookup);
		for (DBObject inst : new NotificationInst().getCollection().find(query))
			for (Object t : (Iterable<?>) inst.get("typeList")) {
				DBObject type = (DBObject) t;
				deliver((String) type.get("deliveryType"), (String) type.get("destination"), eventName);
			}
	}

	public void sendEmail(String from, NotificationTemplate template, DBObject dest) {
		deliver("email", (String) dest.get("destination"), template.getEventName());
	}

	void deliver(String deliveryType, String destination, String name) {
		logger.info("deliver " + deliveryType + " to " + destination + " [" + name + "] " + JSON.serialize(data));
	}

}
