package com.zennoren.external;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.main.UOpts;
import com.zennoren.data.Song;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Last.fm API 2.0 (JSON) */
public class LastFMAPI extends SongAPI {

	/** artist.getTopTracks: title, artist, playcount and listeners (Strings) */
	public static List<DBObject> getTopTracks(String artistName) throws Exception {
		// The call fails if the answer has no "toptracks" object; list() turns a single track into
		// a one-row result and a missing "track" into an empty one.
		DBObject res = (DBObject) call("artist.getTopTracks", "&artist=" + enc(artistName)).get("toptracks");
		List<DBObject> ret = new ArrayList<DBObject>();
		for (Object o : list(res.get("track"))) {
			DBObject t = (DBObject) o;
			ret.add(new BasicDBObject("title", t.get("name"))
				.append("artist", ((DBObject) t.get("artist")).get("name"))
				.append("playcount", String.valueOf(t.get("playcount")))
				.append("listeners", String.valueOf(t.get("listeners"))));
		}
		return ret;
	}

	/** track.search (title and/or artist; an artist alone lists the artist's top tracks): title, artist, listeners */
	public static List<DBObject> searchSongs(String title, String artist) throws Exception {
		// A null title skips track.search, so an artist-only search returns top tracks, whose rows
		// also carry playcount.
		if (title == null)
			return getTopTracks(artist);

		Object matches = ((DBObject) call("track.search", "&track=" + enc(title) + (artist == null ? "" : "&artist=" + enc(artist))).get("results")).get("trackmatches");
		List<DBObject> ret = new ArrayList<DBObject>();
		// When nothing matched, "trackmatches" may be something other than an object; the
		// instanceof check makes that an empty list instead of a ClassCastException.
		for (Object o : list(matches instanceof DBObject ? ((DBObject) matches).get("track") : null)) {
			DBObject t = (DBObject) o;
			// In search results "artist" is a plain value, not an object with a "name" as in
			// getTopTracks.
			ret.add(new BasicDBObject("title", t.get("name")).append("artist", t.get("artist")).append("listeners", String.valueOf(t.get("listeners"))));
		}
		return ret;
	}

	/** track.getBuylinks: the download link of iTunes (platform "ios") or Amazon (otherwise) */
	public static String getBuyLink(Song song, String platform) throws Exception {
		String store = "ios".equalsIgnoreCase(platform) ? "iTunes" : "Amazon";
		DBObject res = call("track.getBuylinks", "&artist=" + enc(song.getString("artist")) + "&track=" + enc(song.getString("title")) + "&country=" + enc("united states"));
		Object downloads = ((DBObject) res.get("affiliations")).get("downloads");
		for (Object o : list(downloads instanceof DBObject ? ((DBObject) downloads).get("affiliation") : null)) {
			DBObject a = (DBObject) o;
			// The first affiliation whose supplier name starts with the store name wins, so longer
			// supplier names still match.
			if (((String) a.get("supplierName")).startsWith(store))
				return (String) a.get("buyLink");
		}
		// No downloads, or none from the store, throws rather than returning null.
		throw new Exception("No " + store + " buy link for [" + song.getString("title") + "] by [" + song.getString("artist") + "]");
	}

	/** track.getInfo: the Last.fm track id as productId (album is not used by Last.fm) */
	public SongAPIResultData loadSong(String title, String artist, String album) throws Exception {
		DBObject track = (DBObject) call("track.getInfo", "&artist=" + enc(artist) + "&track=" + enc(title)).get("track");
		// Throwing here means the productId is never the text "null".
		if (track.get("id") == null)
			throw new Exception("Last.fm has no track id for [" + title + "] by [" + artist + "]");
		return new SongAPIResultData(String.valueOf(track.get("id")));
	}

	/** true when the track's preview at the Last.fm preview address answers with content */
	public static boolean checkTrackPreview(String productId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(UOpts.getString("LastFMPreviewURL", "http://play.last.fm/preview/") + productId).openConnection();
		// A non-200 answer counts as no preview; disconnect is needed because this path never
		// opens the stream.
		if (conn.getResponseCode() != 200) {
			conn.disconnect();
			return false;
		}
		try (InputStream in = conn.getInputStream()) {
			// A 200 answer with an empty body also counts as no preview; one byte is enough.
			return in.read() != -1;
		}
	}

	/** calls a Last.fm method; a Last.fm error answer ({"error":N,"message":...}) throws */
	static DBObject call(String method, String params) throws Exception {
		// params must begin with "&" and hold already-encoded values, since they are appended
		// after format=json.
		String url = UOpts.getString("LastFMURL", "http://ws.audioscrobbler.com/2.0/") + "?method=" + method + "&api_key=" + enc(UOpts.getString("LastFMAPIKey", "")) + "&format=json" + params;
		DBObject res = (DBObject) JSON.parse(httpGet(url));
		// Errors come back as a JSON body with an "error" key, so they must be turned into
		// exceptions here.
		if (res.get("error") != null)
			throw new Exception("Last.fm error " + res.get("error") + " on " + method + ": " + res.get("message"));
		return res;
	}

	/** Last.fm gives a lone result as an object instead of a list */
	static BasicDBList list(Object o) {
		// The parsed list itself is returned, so changes to it change the parsed answer.
		if (o instanceof BasicDBList)
			return (BasicDBList) o;
		BasicDBList l = new BasicDBList();
		// null, or any value that is not an object, gives an empty list.
		if (o instanceof DBObject)
			l.add(o);
		return l;
	}

}
