// Stand-in for uStack's FacebookAPI (not served): Facebook sign-in is a table of known (id, token) pairs in stubs/data/facebook-users.json.
package com.untzuntz.ustack.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.exceptions.AuthExceptionUserPasswordMismatch;
import com.untzuntz.ustack.exceptions.AuthenticationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FacebookAPI {

	public static DBObject validateUserAccessToken(String userId, String accessToken) throws AuthenticationException, IOException {
		for (Object o : (Iterable<?>) JSON.parse(Files.readString(Path.of("stubs/data/facebook-users.json")))) {
			DBObject fb = (DBObject) o;
			if (fb.get("id").equals(userId)) {
				if (!fb.get("accessToken").equals(accessToken))
					throw new AuthExceptionUserPasswordMismatch("Invalid Facebook access token for " + userId);
				return new BasicDBObject("id", userId).append("name", fb.get("name")).append("first_name", fb.get("first_name")).append("last_name", fb.get("last_name"));
			}
		}
		throw new AuthenticationException("Unknown Facebook user " + userId);
	}

}
