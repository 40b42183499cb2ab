// Stands in for the Last.fm API 2.0 (and its preview address), EchoNest API v4, the iTunes Search API and Amazon Product Advertising ItemSearch, answering from stubs/data/catalog.json.
package standin;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.log4j.Logger;

public class MusicServices {

	static Logger logger = Logger.getLogger(MusicServices.class);

	static final String JSON_TYPE = "application/json; charset=utf-8";
	/** a few bytes of audio: an empty ID3v2 tag + an MPEG layer III frame header; an MP4 'ftyp' box for M4A */
	static final byte[] MP3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 };
	static final byte[] M4A = { 0, 0, 0, 0x14, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0, 'M', '4', 'A', ' ' };

	final List<DBObject> artists = new ArrayList<DBObject>();
	/** tracks: artist + the catalog's trackFields */
	final List<DBObject> tracks = new ArrayList<DBObject>();
	String base;

	/** starts the stand-in on 127.0.0.1:port (0 = free) and points unset service settings (and keys) at it */
	public static String start(int port) throws IOException {
		MusicServices ms = new MusicServices();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ms.base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ms::handle);
		server.start();

		setDefault("LastFMURL", ms.base + "/2.0/");
		setDefault("LastFMPreviewURL", ms.base + "/preview/");
		setDefault("EchoNestURL", ms.base + "/api/v4/");
		setDefault("ITunesURL", ms.base + "/search");
		setDefault("AmazonURL", ms.base + "/onca/xml");
		for (String key : new String[] { "LastFMAPIKey", "EchoNestAPIKey", "AmazonAccessKey", "AmazonSecretKey", "AmazonAssociateTag" })
			setDefault(key, "standin-" + key);

		logger.info("Music services stand-in at " + ms.base + " (" + ms.artists.size() + " artists, " + ms.tracks.size() + " tracks)");
		return ms.base;
	}

	static void setDefault(String name, String value) {
		if (System.getProperty(name) == null)
			System.setProperty(name, value);
	}

	MusicServices() throws IOException {
		DBObject catalog = (DBObject) JSON.parse(Files.readString(Path.of("stubs/data/catalog.json")));
		BasicDBList fields = (BasicDBList) catalog.get("trackFields");
		for (Object a : (BasicDBList) catalog.get("artists")) {
			DBObject artist = (DBObject) a;
			artists.add(artist);
			for (Object row : (BasicDBList) artist.get("tracks")) {
				DBObject track = new BasicDBObject("artist", artist.get("name"));
				for (int i = 0; i < fields.size(); i++)
					track.put((String) fields.get(i), ((BasicDBList) row).get(i));
				tracks.add(track);
			}
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			logger.debug(ex.getRequestMethod() + " " + ex.getRequestURI());
			if (path.equals("/2.0/"))
				send(ex, 200, JSON_TYPE, lastfm(q));
			else if (path.startsWith("/api/v4/"))
				echoNest(ex, path.substring(8), q);
			else if (path.equals("/search"))
				itunes(ex, q);
			else if (path.equals("/onca/xml"))
				amazon(ex, q);
			else if (path.startsWith("/preview/"))
				preview(ex, "lastFmId", path.substring(9), MP3, "audio/mpeg");
			else if (path.startsWith("/itunes-preview/") && path.endsWith(".m4a"))
				preview(ex, "iTunesId", path.substring(16, path.length() - 4), M4A, "audio/x-m4a");
			else
				send(ex, 404, "text/plain", "Not Found");
		} catch (Exception e) {
			logger.error("Music services stand-in failed on " + ex.getRequestURI(), e);
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- Last.fm 2.0 (format=json) ----

	DBObject lastfm(Map<String, String> q) {
		// Only checks that an api_key is present, whereas real Last.fm also rejects keys it does
		// not know.
		if (blank(q.get("api_key")))
			return lfmError(10, "Invalid API key - You must be granted a valid key by last.fm");

		String method = String.valueOf(q.get("method")).toLowerCase();
		String artistName = q.get("artist"), title = q.get("track");
		// Returns every track of the artist in one list; real artist.getTopTracks pages its answer
		// with limit and page and reports paging details, none of which happens here.
		if (method.equals("artist.gettoptracks")) {
			DBObject artist = null;
			for (DBObject a : artists)
				if (same(a.get("name"), artistName))
					artist = a;
			if (artist == null)
				return lfmError(6, "The artist you supplied could not be found");

			List<DBObject> top = new ArrayList<DBObject>();
			for (DBObject t : tracks)
				if (t.get("artist").equals(artist.get("name")))
					top.add(t);
			top.sort((a, b) -> Long.compare(((Number) b.get("playcount")).longValue(), ((Number) a.get("playcount")).longValue()));
			BasicDBList list = new BasicDBList();
			for (DBObject t : top)
				list.add(new BasicDBObject("name", t.get("title")).append("playcount", "" + t.get("playcount")).append("listeners", "" + t.get("listeners"))
					.append("artist", new BasicDBObject("name", t.get("artist"))));
			return new BasicDBObject("toptracks", new BasicDBObject("track", list));
		}
		if (method.equals("track.search")) {
			if (blank(title))
				return lfmError(6, "Invalid parameters - Your request is missing a required parameter");
			BasicDBList list = new BasicDBList();
			// track.search likewise ignores limit and page and returns all word matches at once,
			// without the result counts real Last.fm adds.
			for (DBObject t : tracks)
				if (words(t.get("title")).containsAll(words(title)) && (artistName == null || words(t.get("artist")).containsAll(words(artistName))))
					list.add(new BasicDBObject("name", t.get("title")).append("artist", t.get("artist")).append("listeners", "" + t.get("listeners")));
			return new BasicDBObject("results", new BasicDBObject("trackmatches", new BasicDBObject("track", list)));
		}

		// track.getinfo and track.getbuylinks
		if (blank(title) || blank(artistName) || (method.equals("track.getbuylinks") && blank(q.get("country"))))
			return lfmError(6, "Invalid parameters - Your request is missing a required parameter");
		DBObject track = null;
		for (DBObject t : tracks)
			if (same(t.get("title"), title) && same(t.get("artist"), artistName))
				track = t;
		if (track == null || track.get("lastFmId") == null)
			return lfmError(6, "Track not found");
		if (method.equals("track.getinfo"))
			return new BasicDBObject("track", new BasicDBObject("id", "" + track.get("lastFmId")));

		BasicDBList downloads = new BasicDBList();
		if (track.get("asin") != null)
			downloads.add(new BasicDBObject("supplierName", "Amazon MP3").append("buyLink", "http://www.amazon.com/dp/" + track.get("asin")));
		if (track.get("iTunesId") != null)
			downloads.add(new BasicDBObject("supplierName", "iTunes").append("buyLink", itunesUrl(track)));
		return new BasicDBObject("affiliations", new BasicDBObject("downloads", new BasicDBObject("affiliation", downloads)));
	}

	static DBObject lfmError(int code, String message) {
		return new BasicDBObject("error", code).append("message", message);
	}

	// ---- EchoNest v4 (artist/similar, artist/profile) ----

	void echoNest(HttpExchange ex, String method, Map<String, String> q) throws IOException {
		DBObject artist = null;
		for (DBObject a : artists)
			if (a.get("echoNestId").equals(q.get("id")))
				artist = a;

		// Any non-blank api_key passes, whereas real EchoNest checks the key itself.
		if (blank(q.get("api_key")))
			echoNestAnswer(ex, 1, "Invalid key: Unknown", null);
		else if (artist == null)
			echoNestAnswer(ex, 5, "The Identifier specified does not exist: " + q.get("id"), null);
		else if (method.equals("artist/similar")) {
			BasicDBList similar = new BasicDBList();
			// The results count that EchoNestAPI sends is ignored: every listed similar artist
			// comes back, whereas real artist/similar returns at most that many.
			for (Object id : (BasicDBList) artist.get("similar"))
				for (DBObject a : artists)
					if (a.get("echoNestId").equals(id))
						similar.add(new BasicDBObject("name", a.get("name")).append("id", id));
			echoNestAnswer(ex, 0, "Success", new BasicDBObject("artists", similar));
		} else {
			BasicDBObject profile = new BasicDBObject("id", artist.get("echoNestId")).append("name", artist.get("name"));
			if (Arrays.asList(String.valueOf(q.get("bucket")).split(",")).contains("genre"))
				profile.append("genres", Arrays.asList(new BasicDBObject("name", artist.get("genre"))));
			echoNestAnswer(ex, 0, "Success", new BasicDBObject("artist", profile));
		}
	}

	static void echoNestAnswer(HttpExchange ex, int code, String message, BasicDBObject body) throws IOException {
		BasicDBObject response = new BasicDBObject("status", new BasicDBObject("code", code).append("message", message));
		if (body != null)
			response.putAll((DBObject) body);
		send(ex, code == 0 ? 200 : 400, JSON_TYPE, new BasicDBObject("response", response));
	}

	// ---- iTunes Search API ----

	void itunes(HttpExchange ex, Map<String, String> q) throws IOException {
		String entity = q.get("entity");
		BasicDBList results = new BasicDBList();
		// limit and media are ignored, so all matches come back, and there is no resultCount
		// field; the real Search API returns at most limit results and includes resultCount.
		for (DBObject t : tracks)
			if (t.get("iTunesId") != null && (entity == null || entity.equals("song")) && matches(q.get("term"), t))
				results.add(new BasicDBObject("trackId", t.get("iTunesId")).append("artistName", t.get("artist")).append("trackName", t.get("title"))
					.append("previewUrl", base + "/itunes-preview/" + t.get("iTunesId") + ".m4a"));
		send(ex, 200, "text/javascript; charset=utf-8", new BasicDBObject("results", results));
	}

	static String itunesUrl(DBObject t) {
		return "https://itunes.apple.com/us/song/id" + t.get("iTunesId") + "?uo=4";
	}

	// ---- Amazon Product Advertising API: ItemSearch (signed requests) ----

	void amazon(HttpExchange ex, Map<String, String> q) throws IOException {
		// Only the signature is checked; the real service also rejects unknown access keys and
		// timestamps too far from its clock, which this stub accepts.
		if (!amazonSignature(ex, q, System.getProperty("AmazonSecretKey", "")).equals(q.get("Signature"))) {
			send(ex, 403, "text/xml; charset=UTF-8", "<?xml version=\"1.0\"?><ItemSearchErrorResponse xmlns=\"http://ecs.amazonaws.com/doc/2011-08-01/\"><Error><Code>SignatureDoesNotMatch</Code><Message>"
				+ "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method. Consult the service documentation for details.</Message></Error></ItemSearchErrorResponse>");
			return;
		}
		StringBuilder items = new StringBuilder();
		// All matching items come in one response, whereas real ItemSearch returns ten per page,
		// selected with ItemPage, and reports TotalResults.
		for (DBObject t : tracks)
			if (t.get("asin") != null && "MP3Downloads".equals(q.get("SearchIndex")) && matches(q.get("Keywords"), t))
				items.append("<Item><ASIN>" + t.get("asin") + "</ASIN><ItemAttributes><Creator Role=\"Primary Contributor\">" + xml(t.get("artist")) + "</Creator><Title>" + xml(t.get("title")) + "</Title></ItemAttributes></Item>");
		send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" ?><ItemSearchResponse xmlns=\"http://webservices.amazon.com/AWSECommerceService/2011-08-01\"><Items><Request>"
			+ (items.length() == 0 ? "<Errors><Error><Code>AWS.ECommerceService.NoExactMatches</Code><Message>We did not find any matches for your request.</Message></Error></Errors>" : "")
			+ "</Request>" + items + "</Items></ItemSearchResponse>");
	}

	/** HmacSHA256 over "GET\nhost\npath\n<sorted canonical query>", Base64 */
	static String amazonSignature(HttpExchange ex, Map<String, String> q, String secret) {
		StringBuilder canonical = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(q).entrySet())
			if (!e.getKey().equals("Signature"))
				canonical.append(canonical.length() == 0 ? "" : "&").append(rfc3986(e.getKey())).append('=').append(rfc3986(e.getValue()));
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
		return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret).hmac("GET\n" + host + "\n" + ex.getRequestURI().getPath() + "\n" + canonical));
	}

	// ---- previews ----

	void preview(HttpExchange ex, String idField, String id, byte[] audio, String type) throws IOException {
		for (DBObject t : tracks)
			if (t.get(idField) != null && id.equals("" + t.get(idField)) && (!idField.equals("lastFmId") || Integer.valueOf(1).equals(t.get("lastFmPreview")))) {
				send(ex, 200, type, audio);
				return;
			}
		send(ex, 404, "text/plain", "Not Found");
	}

	// ---- helpers ----

	static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				q.merge(key, value, (a, b) -> a + "," + b);
			}
		return q;
	}

	/** every word of the search terms is in the track's artist or title */
	static boolean matches(String terms, DBObject t) {
		Set<String> want = words(terms);
		return !want.isEmpty() && words(t.get("artist") + " " + t.get("title")).containsAll(want);
	}

	static Set<String> words(Object s) {
		Set<String> w = new HashSet<String>(Arrays.asList(String.valueOf(s).toLowerCase().split("[^\\p{L}\\p{N}]+")));
		w.remove("");
		return w;
	}

	static boolean same(Object a, String b) {
		return b != null && String.valueOf(a).equalsIgnoreCase(b.trim());
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String xml(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String rfc3986(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

}
