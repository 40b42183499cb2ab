package com.zennoren;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.zennoren.data.Artist;
import com.zennoren.data.Song;
import com.untzuntz.ustackserverapi.APIServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;

/** Starts the host once per test run (stand-in MongoDB and music services on free ports) and calls it over HTTP */
public abstract class ServerTestBase {

	public static final String KEY = "HASH_KEY_PLACEHOLDER";
	public static final String PASSWORD = "secret1";
	protected static String base;
	/** Every message logged by uStack's notification stand-in (e-mail and push deliveries) */
	protected static List<String> deliveries;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// Later test classes reuse the running server; the method is synchronized so classes run
		// in parallel start only one.
		if (base != null)
			return;
		BasicConfigurator.configure();
		// The appender is attached before the server starts so deliveries made during startup are
		// also collected.
		deliveries = log(Logger.getLogger("com.untzuntz.ustack.main"));
		// Set before start so the host sees it; AccountTest logs in as "admin" with this access
		// code.
		System.setProperty("AdminPassword", "admin-secret");
		// Port 0 lets the system pick a free port; start returns the port it bound.
		base = "http://127.0.0.1:" + APIServer.start(0) + "/api/";
	}

	/** Collects the messages logged from now on by the logger and those below it */
	public static List<String> log(Logger logger) {
		// The appender runs on server threads while tests read; iterating still needs the list's
		// lock, as delivery and since take.
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) { log.add(event.getRenderedMessage()); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
		return log;
	}

	public static class Answer {
		public int status;
		public String body;
		public String location;
		public DBObject json() { return (DBObject) JSON.parse(body); }
		public String toString() { return status + " " + body; }
	}

	/** A call signed with the given key; params as name, value pairs */
	public static Answer callWithKey(String key, String method, String route, String... nv) throws Exception {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		StringBuilder query = new StringBuilder();
		// nv holds name, value pairs; an odd count throws. A null value drops the pair from both
		// the signature and the query, so optional parameters can be passed as null.
		for (int i = 0; i < nv.length; i += 2) {
			if (nv[i + 1] == null)
				continue;
			params.put(nv[i], Arrays.asList(nv[i + 1]));
			query.append(query.length() > 0 ? "&" : "").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], "UTF-8"));
		}
		// The signature covers exactly the pairs sent; sig itself is not in the signed map.
		query.append(query.length() > 0 ? "&" : "").append("sig=").append(APIServer.signature(key, params));

		boolean post = "POST".equals(method);
		// POST sends the query as the form body, GET in the URL.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + route + (post ? "" : "?" + query)).openConnection();
		// Redirects are not followed so tests can check a 307 and its Location.
		conn.setInstanceFollowRedirects(false);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(query.toString().getBytes("UTF-8"));
			}
		}
		Answer a = new Answer();
		a.status = conn.getResponseCode();
		a.location = conn.getHeaderField("Location");
		// getInputStream throws for error codes, so the error stream is read from 400 up; it may
		// be null.
		InputStream in = a.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(buf);
		a.body = buf.toString("UTF-8");
		return a;
	}

	public static Answer call(String method, String route, String... nv) throws Exception {
		return callWithKey(KEY, method, route, nv);
	}

	/** A call as the user (username + accesscode = PASSWORD) */
	public static Answer as(String user, String method, String route, String... nv) throws Exception {
		// copyOf pads with nulls, which are then filled with the credentials after the caller's
		// pairs.
		String[] all = Arrays.copyOf(nv, nv.length + 4);
		all[nv.length] = "username";
		all[nv.length + 1] = user;
		all[nv.length + 2] = "accesscode";
		all[nv.length + 3] = PASSWORD;
		return call(method, route, all);
	}

	/** Signs up a new user with PASSWORD and an e-mail address */
	public static String signup(String user) throws Exception {
		Answer a = call("POST", "music/Signup", "userName", user, "password", PASSWORD, "inviteCode", "2meters", "emailAddress", user + "@example.com");
		if (a.status != 200)
			throw new AssertionError(a);
		return user;
	}

	/** A unique name for this run */
	public static String unique(String prefix) {
		// nanoTime differs between calls, so repeated sign-ups do not hit "Username exists".
		return prefix + System.nanoTime();
	}

	/** Stores 64 playable songs (8 artists x 8, unique titles) in the genre, once, so rounds can be made from it */
	public static synchronized void stockGenre(String genre) throws Exception {
		// Stocks only once; below 64 songs all 64 are added again.
		if (Song.getCountSongByGenre(genre) >= 64)
			return;
		for (int a = 0; a < 8; a++) {
			Artist artist = Artist.createByName(genre + " Artist " + a, genre, "test");
			for (int t = 0; t < 8; t++) {
				Song song = new Song();
				song.put("title", genre + " Song " + a + "-" + t);
				song.put("artist", artist.getName());
				song.put("artistId", artist.getArtistId());
				song.put("genre", genre);
				// Ids run 0 to 63 and amazonId is "ASIN" plus the same number, a pairing GameTest
				// checks.
				song.setITunesId("" + (a * 8 + t));
				song.setAmazonId("ASIN" + (a * 8 + t));
				song.save("test");
			}
		}
	}

	/** The last delivery logged that contains all the given texts, or null */
	public static String delivery(String... texts) {
		synchronized (deliveries) {
			// Searches newest first, so the latest match is returned; no texts matches the latest
			// delivery.
			for (int i = deliveries.size() - 1; i >= 0; i--) {
				boolean all = true;
				for (String t : texts)
					all &= deliveries.get(i).contains(t);
				if (all)
					return deliveries.get(i);
			}
		}
		return null;
	}

}
