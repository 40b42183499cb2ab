// Stand-in for the uStack set-up data (not served): loads stubs/data/ustack-seed.json (resource and roles, notification
// templates, the admin's song protest e-mail subscription, unique-reference types, the "admin" account with the AdminPassword setting) into the app's database.
package standin;

import com.mongodb.BasicDBList;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.aaa.Authentication;
import com.untzuntz.ustack.data.MongoDB;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.main.UOpts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class UStackSeed {

	public static void load() {
		DBObject seed;
		try {
			seed = (DBObject) JSON.parse(Files.readString(Path.of("stubs/data/ustack-seed.json")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		DB db = MongoDB.getMongo().getDB(UOpts.getAppName());
		for (String name : new String[] { "resourceDefs", "notificationTemplates", "notificationInsts", "uniqueRefTypes" }) {
			DBCollection col = db.getCollection(name);
			if (col.count() == 0)
				for (Object o : (BasicDBList) seed.get(name))
					col.insert((DBObject) o);
		}

		DBObject admin = (DBObject) seed.get("admin");
		String userName = (String) admin.get("userName");
		if (UserAccount.getUser(userName) == null) {
			UserAccount user = UserAccount.createUser("seed", userName, UOpts.getString("AdminPassword", Authentication.generatePassword()));
			user.putAll(admin);
			user.save("seed");
		}
	}

}
