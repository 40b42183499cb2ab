/*
 * Defines the loadSong contract for song lookup services and the partner lookup they share.
 * loadPartnerData asks Amazon's signed ItemSearch first, then the iTunes Search API, for a
 * case-insensitive exact title and artist match, and stores what it finds on the Song before
 * saving it. Both searches, like EchoNestAPI, build addresses with enc and fetch with httpGet.
 * They read their endpoints and keys from UOpts on every call.
 */
package com.zennoren.external;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.main.UOpts;
import com.zennoren.data.Song;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** A song lookup service; also finds a song's partner data (Amazon MP3 and iTunes). */
public abstract class SongAPI {

	static Logger logger = Logger.getLogger(SongAPI.class);

	public abstract SongAPIResultData loadSong(String title, String artist, String album) throws Exception;

	/** Amazon ASIN and iTunes id / preview for the song; saves it when either knows it, throws when neither does */
	public static void loadPartnerData(Song song) throws Exception {
		String title = song.getString("title");
		String artist = song.getString("artist");

		// Amazon is asked first, so an Amazon error other than no exact matches throws out of here
		// before iTunes is queried or the song is touched.
		String asin = amazonSearch(title, artist);
		DBObject itunes = itunesSearch(title, artist);
		if (asin == null && itunes == null)
			throw new Exception("Neither Amazon nor iTunes knows [" + title + "] by [" + artist + "]");

		if (asin != null)
			song.setAmazonId(asin);
		if (itunes != null) {
			// longValue turns a trackId parsed as any Number into plain digits; for example,
			// 1234.0 becomes "1234".
			song.setITunesId(String.valueOf(((Number) itunes.get("trackId")).longValue()));
			song.setITunesPreviewURL((String) itunes.get("previewUrl"));
		}
		// These fields are cleared only on this path, because the throw above leaves the song
		// unchanged and unsaved.
		song.removeField("lookup");
		song.removeField("lookupError");
		song.save("backend");
		logger.info("Partner data for [" + title + "] by [" + artist + "] => ASIN " + asin + " / iTunes " + song.getITunesId());
	}

	/** Amazon Product Advertising API ItemSearch (MP3Downloads), signed with HmacSHA256; the ASIN of the matching track or null */
	static String amazonSearch(String title, String artist) throws Exception {
		// TreeMap keeps the keys sorted, as the canonical query Amazon signs requires; the same
		// string is then sent, so the request and the signature match.
		Map<String, String> p = new TreeMap<String, String>();
		p.put("Service", "AWSECommerceService");
		p.put("AWSAccessKeyId", UOpts.getString("AmazonAccessKey", ""));
		p.put("AssociateTag", UOpts.getString("AmazonAssociateTag", ""));
		p.put("Operation", "ItemSearch");
		p.put("SearchIndex", "MP3Downloads");
		p.put("Keywords", artist + " " + title);
		p.put("ResponseGroup", "ItemAttributes");
		p.put("Version", "2011-08-01");
		p.put("Timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			query.append(query.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));

		String endpoint = UOpts.getString("AmazonURL", "https://webservices.amazon.com/onca/xml");
		URL url = new URL(endpoint);
		// With the default endpoint this signs "GET", "webservices.amazon.com", "/onca/xml" and
		// the sorted query, one per line.
		String toSign = "GET\n" + url.getHost().toLowerCase() + "\n" + url.getPath() + "\n" + query;
		String signature = Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, UOpts.getString("AmazonSecretKey", "")).hmac(toSign));

		String xml = httpGet(endpoint + "?" + query + "&Signature=" + enc(signature));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		// NoExactMatches is the one error let through; it leads to the item loop and, with no
		// items, to null.
		NodeList errors = doc.getElementsByTagName("Error");
		for (int i = 0; i < errors.getLength(); i++) {
			String code = text((Element) errors.item(i), "Code");
			if (!"AWS.ECommerceService.NoExactMatches".equals(code))
				throw new Exception("Amazon error " + code + ": " + text((Element) errors.item(i), "Message"));
		}

		NodeList items = doc.getElementsByTagName("Item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// The first item whose Title and Creator both equal the inputs, ignoring case, wins;
			// an item missing either tag gets null from text and never matches.
			if (title.equalsIgnoreCase(text(item, "Title")) && artist.equalsIgnoreCase(text(item, "Creator")))
				return text(item, "ASIN");
		}
		return null;
	}

	/** iTunes Search API (entity=song); the matching result (trackId, previewUrl) or null */
	static DBObject itunesSearch(String title, String artist) throws Exception {
		String url = UOpts.getString("ITunesURL", "https://itunes.apple.com/search") + "?term=" + enc(artist + " " + title) + "&entity=song&media=music&limit=25";
		BasicDBList results = (BasicDBList) ((DBObject) JSON.parse(httpGet(url))).get("results");
		for (Object o : results) {
			DBObject r = (DBObject) o;
			// Same rule as for Amazon, on trackName and artistName, over at most the 25 results
			// requested.
			if (title.equalsIgnoreCase((String) r.get("trackName")) && artist.equalsIgnoreCase((String) r.get("artistName")))
				return r;
		}
		return null;
	}

	static String text(Element parent, String tag) {
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	/** RFC 3986 percent-encoding (as Amazon's signing requires) */
	static String enc(String s) {
		// Turns URLEncoder's form encoding into RFC 3986; for example, "a b*~" first gives
		// "a+b*%7E" and then "a%20b%2A~".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** GET the URL; an HTTP error status throws HttpURLConnection's IOException ("Server returned HTTP response code: N for URL: ...") */
	static String httpGet(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
