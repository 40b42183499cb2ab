// Stand-in for uStack's MongoDB (not served): one shared driver client for the MongoHost/MongoPort settings.
package com.untzuntz.ustack.data;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.untzuntz.ustack.main.UOpts;

import java.net.UnknownHostException;

public class MongoDB {

	private static MongoClient mongo;

	public static synchronized MongoClient getMongo() {
		if (mongo == null)
			try {
				mongo = new MongoClient(new ServerAddress(UOpts.getString("MongoHost", "localhost"), Integer.parseInt(UOpts.getString("MongoPort", "27017"))));
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
		return mongo;
	}

}
