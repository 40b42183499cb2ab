/*
 * Calls EchoNest's v4 JSON methods. call builds the address from the configured base URL and key,
 * fetches it with SongAPI's httpGet and unwraps the response. The two public methods then read
 * their fields from that response, one into a list of similar artists and one onto a given Artist.
 */
package com.zennoren.external;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.main.UOpts;
import com.zennoren.data.Artist;

/** EchoNest API v4 (JSON) */
public class EchoNestAPI {

	/** artist/similar: echoNestId and name of each similar artist */
	public BasicDBList loadSimilarArtistsById(String echoNestId, int count) throws Exception {
		BasicDBList ret = new BasicDBList();
		for (Object o : (BasicDBList) call("artist/similar", "&id=" + SongAPI.enc(echoNestId) + "&results=" + count).get("artists")) {
			DBObject a = (DBObject) o;
			// Each entry keeps only the id, renamed to echoNestId, and the name.
			ret.add(new BasicDBObject("echoNestId", a.get("id")).append("name", a.get("name")));
		}
		return ret;
	}

	/** artist/profile with its genres: sets the artist's echoNestId, name and first genre */
	public void loadArtistById(String echoNestId, Artist artist) throws Exception {
		DBObject a = (DBObject) call("artist/profile", "&id=" + SongAPI.enc(echoNestId) + "&bucket=genre").get("artist");
		artist.setEchoNestId((String) a.get("id"));
		artist.setName((String) a.get("name"));
		BasicDBList genres = (BasicDBList) a.get("genres");
		// Only the first genre is kept; a missing or empty genres list leaves the artist's genre
		// as it was.
		if (genres != null && genres.size() > 0)
			artist.setGenre((String) ((DBObject) genres.get(0)).get("name"));
	}

	/** the "response" of an EchoNest method; a status code other than 0 throws */
	static DBObject call(String method, String params) throws Exception {
		String base = UOpts.getString("EchoNestURL", "http://developer.echonest.com/api/v4/");
		String url = base + (base.endsWith("/") ? "" : "/") + method + "?api_key=" + SongAPI.enc(UOpts.getString("EchoNestAPIKey", "")) + "&format=json" + params;
		DBObject res = (DBObject) ((DBObject) JSON.parse(SongAPI.httpGet(url))).get("response");
		DBObject status = (DBObject) res.get("status");
		if (((Number) status.get("code")).intValue() != 0)
			throw new Exception("EchoNest error " + status.get("code") + " on " + method + ": " + status.get("message"));
		return res;
	}

}
