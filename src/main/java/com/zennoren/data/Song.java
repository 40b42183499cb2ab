/*
 * Stores songs in the "songs" collection and tracks the partner-lookup state that decides whether
 * a song is playable. Songs created here carry "lookup": true, and only songs with neither
 * "lookup" nor "lookupError" are used for round building. getCountSongByGenre and
 * getRandomSongFromGenre share that filter, so the count bounds the random skip. The background
 * jobs retry partner data, mark failures, and pass results back to rounds through Round.getBySong
 * and handleFailed.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.zennoren.external.LastFMAPI;
import com.zennoren.external.SongAPI;
import com.zennoren.external.SongAPIResultData;
import com.untzuntz.ustack.data.UntzDBObject;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.main.UNotificationSvc;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class Song extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	
	static Logger logger = Logger.getLogger(Song.class);
	
	public String getCollectionName() {
		return "songs";
	}

	/*
	 * {
		"_id" : ObjectId("50b96cd7e4b0766d286b6494"),
		"title" : "Language Barrier",
		"artist" : "Bloc Party",
		"artistId" : "1896189306990055983",
		"asin" : "B00032HWAA"
		"lookup" : true,
		"genre" : "Alternative",
		
		"lookupError" : true
		"errorInfo" : "asdljalsdjaslkdsa",
		"protestList" : [
		    { "date": ISODate, "user" : "someuser", "reason" : "Just sucks" }
		],
		"inProtest" : true

	}
	
	 */

	public Song() { }

	public Song(DBObject obj) {

		this.putAll(obj);

	}

	public String getSongId() {
		return get("_id") + "";
	}
	
	/**
	 * Appends a dated protest entry and flags the song inProtest. It saves before sending the
	 * "music.songprotest" notification with the song and the user's account.
	 */
	public void registerProtest(String reason, String user)
	{
		BasicDBList protests = getList("protestList");
		protests.add(new BasicDBObject("user", user).append("reason", reason).append("date", new Date()));
		setList("protestList", protests);
		put("inProtest", true);
		save("Protest Boy");
		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("song", this);
		svc.setData("user", UserAccount.getUser(user));
		svc.notify("music.songprotest", null);
	}
	
	public void setEchoNestId(String id) {
		put("echoNestId", id);
	}
	
	public String getEchoNestId() {
		return getString("echoNestId");
	}
	
	public void setLastFMId(String id) {
		put("lastFmId", id);
	}
	
	public String getLastFMId() {
		return getString("lastFmId");
	}

	public void setAmazonId(String i) {
		put("amazonId", i);
	}
	
	public String getAmazonId() {
		return getString("amazonId");
	}
	
	public void setITunesId(String i) {
		put("iTunesId", i);
	}
	
	public String getITunesId() {
		return getString("iTunesId");
	}
	
	public void setITunesPreviewURL(String url) {
		put("iTunesPreviewURL", url);
	}
	
	public String getITunesPreviewURL() {
		return getString("iTunesPreviewURL");
	}
	
	/**
	 * Builds the sample playlist URL from the "asin" field; getSongPreviewURL resolves it to an
	 * MP3 address.
	 */
	public String getPreviewURL() {
		return "http://www.amazon.com/gp/dmusic/media/sample.m3u/ref=dm_mu_dp_trk1_smpl?ie=UTF8&catalogItemType=track&ASIN=" + getString("asin") + "&DownloadLocation=CD";
	}

	/**
	 * Loads every match into memory. reason is matched as a plain value, such as the "itunes" and
	 * "amazon" flags set by Round.validateRoundAnswers.
	 */
	public static List<Song> getLookupErrorByReason(String reason)
	{
		List<Song> ret = new ArrayList<Song>();
		
		DBCollection col = Song.getSongCollection();
		DBCursor cur = col.find( new BasicDBObject("lookupError", reason ));
		
		logger.info("Found [" + cur.count() + "] songs that had lookup error due to [" + reason + "]");
		
		while ( cur.hasNext() ) 
		{
			Song song = new Song(cur.next());			
			ret.add( song );
		}

		return ret;
	}
	
	/**
	 * Handles at most 200 songs per call, one at a time. After each reload, every round that
	 * contains the song is re-checked with handleFailed. The pauses of 10 s after success and 15 s
	 * after failure throttle partner requests, and a failed song does not stop the batch.
	 */
	public static void loadFailedPartnerData(String reason) throws Exception {
		
		// retry the partner lookup for songs that failed for the given reason, then
		// re-check the rounds that use each song
		
		DBCollection col = Song.getSongCollection();
		DBCursor cur = col.find( new BasicDBObject("lookupError", reason)).limit(200);
		
		while ( cur.hasNext() ) 
		{
			Song song = new Song(cur.next());			

			logger.info("Getting partner data for [" + song.getSongId() + "]");
			
			try
			{
				SongAPI.loadPartnerData(song);
				
				List<Round> failedRounds = Round.getBySong(song.getSongId());
				logger.info("Found [" + failedRounds.size() + "] rounds for song id [" + song.getSongId() + "]");
				
				for (Round r : failedRounds)
					r.handleFailed(song.getSongId());
				
				Thread.sleep(10000);
			} 
			catch (Exception e)
			{
				logger.warn("Failed lookup : " + e.getMessage());
				Thread.sleep(15000);
			}
		}

	}

	/**
	 * For each genre, it reloads partner data for up to 10 songs still flagged "lookup", starting
	 * at a random offset so repeated runs spread over the backlog. With 40 pending songs and a
	 * random 0.9, startAt is 36 and only records 36 to 39 are processed.
	 */
	public static void loadMissingPartnerData() throws Exception {

		Random rando = new Random();
		
		List<Genre> genres = Genre.getAll();
		
		DBCollection col = Song.getSongCollection();

		for ( Genre genre : genres )
		{
			
			DBObject search = new BasicDBObject("lookup", true).append("genre", genre.getName());
			int cnt = col.find( search ).count();
			int startAt = (int) (rando.nextDouble() * cnt);
			
			logger.info("-------------> Song Data Lookup for genre => " + genre.getName() + " [" + cnt + " to process, starting at record #" + startAt + "]");
			
			DBCursor cur = col.find( search ).skip(startAt).limit(10);
			while ( cur.hasNext() ) 
			{
				Song song = new Song(cur.next());			
				logger.info("Getting partner data for [" + song.getSongId() + "] => " + song.get("title") + " by " + song.getString("artist") + " [Genre: " + song.get("genre") + "]");
				try
				{
					SongAPI.loadPartnerData(song);
					
				}
				catch (Exception e)
				{
					// A 503 is treated as throttling: the job sleeps ten minutes, then returns and
					// skips the remaining songs and genres.
					if (e.getMessage() != null && e.getMessage().indexOf("Server returned HTTP response code: 503 for URL") > -1)
					{
						logger.info("Waiting out Amazon error");
						Thread.sleep( 600000 );
						return;
					}
					
					logger.warn("Error loading partner data for song id : " + song.get("_id"), e);
					
					try
					{
						LastFMAPI lfm = new LastFMAPI();
						SongAPIResultData sar = lfm.loadSong(song.getString("title"), song.getString("artist"), null);
						logger.info("\tLookup via Last.fm...Product ID: " + sar.productId);
						
						// make sure we can hear the searched for song (some songs on lastfm don't actually have a preview available)
						if (LastFMAPI.checkTrackPreview(sar.productId))
						{
							song.setLastFMId( sar.productId );
							
							song.removeField("lookupError");
							song.removeField("lookup");
							logger.info("\tSUCCESS! => Lookup via Last.fm...Product ID: " + sar.productId);
						}
						
					}
					catch (Exception lfmErr)
					{
						// The song is flagged with the first error's message. Removing "lookup"
						// stops this job from selecting it again.
						logger.error("failed to get song from Last.fm", lfmErr);
						song.put("lookupError", "true");
						song.put("errorInfo", e.getMessage());
						song.removeField("lookup");
					}
					
					// Saved only on the error path. A fallback match without a playable preview
					// keeps its flags and stays in the backlog.
					song.save("backend");
				}
			}
			
			Thread.sleep(5000);
			
		}
	}

	/**
	 * Returns the Location header of a 200 response, or else the trimmed body. Any other status,
	 * or an empty body, throws.
	 */
	public String getSongPreviewURL() throws Exception {
		
		HttpURLConnection conn = (HttpURLConnection) new URL(getPreviewURL()).openConnection();
		if (conn.getResponseCode() == 200) {
			if (conn.getHeaderField("Location") != null)
				return conn.getHeaderField("Location");
			
			InputStream in = new BufferedInputStream(conn.getInputStream());
			String mp3Url;
			try {
				mp3Url = convertStreamToString(in).trim();
			} finally {
				in.close();
			}
			logger.info("Sample MP3 URL: " + mp3Url);
			if (mp3Url.length() == 0)
				throw new Exception("Unable to get MP3 URL!");

			return mp3Url;
		} else
			throw new Exception("Unable to get MP3 URL!");
	}
	
	public static String convertStreamToString(InputStream is) {
	    Scanner s = new Scanner(is);
	    // \A matches only at the start of input, so the whole stream is one token; an empty stream
	    // returns "".
	    s.useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Groups playable songs by genre. Each group starts at count 0 and the reduce adds 1 per
	 * document, so each result holds a genre and its count.
	 */
	@SuppressWarnings("unchecked")
	public static BasicDBList getSongCountForAllGenres() {

		DBCollection col = Song.getSongCollection();
		DBObject query = new BasicDBObject( "lookup", new BasicDBObject("$exists", false)).append("lookupError", new BasicDBObject("$exists", false));
		BasicDBList grp = (BasicDBList) col.group(new BasicDBObject("genre", 1), query,
				BasicDBObjectBuilder.start().add("count", 0).get(),
				"function(doc, out) { out.count += 1; }");
		
		logger.debug("Total Results from Query: " + grp.size());
		for (int i = 0; i < grp.size(); i++) {
			DBObject obj = (DBObject) grp.get(i);
			logger.info("Result: " + obj);
		}

		return grp;
	}

	// for use in round creation
	public static int getCountSongByGenre(String genre) {

		DBCollection col = Song.getSongCollection();
		// Same playable filter as getRandomSongFromGenre, without the artist exclusion;
		// generateRoundByGenre requires at least 50.
		DBObject search = new BasicDBObject( "genre", genre ).append("lookup", new BasicDBObject("$exists", false)).append("lookupError", new BasicDBObject("$exists", false));
		return col.find(search).count();
	}
	
	public static Song getSongByAmazonID(String asin) throws Exception {

		// Matches the "asin" field, not amazonId; an unknown value gives null.
		DBObject songObj = Song.getSongCollection().findOne(new BasicDBObject("asin", asin));
		if (songObj == null)
			return null;
		
		return new Song(songObj);
	}
	
	public static Song getSongByEchoNestId(String id) {

		DBObject songObj = Song.getSongCollection().findOne(new BasicDBObject("echoNestId", id));
		if (songObj == null)
			return null;
		
		return new Song(songObj);
	}

	/**
	 * Exact title, artist and genre form the key, so songs that differ only in genre are separate
	 * records. New songs are saved flagged "lookup", and round building ignores them until that
	 * flag is cleared.
	 */
	public static Song createLoadSong(String title, String artist, String genre) {

		Song song = null;

		// first check artist / title match
		DBObject songObj = Song.getSongCollection().findOne(new BasicDBObject("title", title).append("artist", artist).append("genre", genre));
		if (songObj != null) {
			song = new Song(songObj);
		}

		// create if not found
		if (song == null) {
			song = new Song();
			song.put("title", title);
			song.put("artist", artist);
			song.put("genre", genre);
			song.put("lookup", true);
			song.save();

		}
		
		return song;
	}
	
	/**
	 * Keyed only by echoNestId, so an existing song is returned as stored even if the other
	 * arguments differ.
	 */
	public static Song createLoadSongByEchoNestId(String echoNestId, String title, String artistName, String genre) {

		// look up by Echo Nest ID first
		Song song = getSongByEchoNestId(echoNestId);

		// create if not found
		if (song == null) {
			song = new Song();
			song.put("title", title);
			song.put("artist", artistName);
			song.put("genre", genre);
			song.setEchoNestId(echoNestId);
			song.put("lookup", true);
			song.save();
		}
		
		return song;
	}

	/**
	 * cnt comes from the caller. With notArtistId set, the matching set is smaller than cnt, so a
	 * skip past its end returns null, which callers count as a failed try. As an example, cnt 60
	 * with random 0.5 skips 30 documents.
	 */
	public static Song getRandomSongFromGenre(String genre, int cnt, Random rand, String notArtistId) {

		DBObject search = new BasicDBObject("genre", genre).append("lookup", new BasicDBObject("$exists", false)).append("lookupError", new BasicDBObject("$exists", false));
		if (notArtistId != null)
			search.put("artistId", new BasicDBObject("$ne", notArtistId));
		
		double randoNumber = rand.nextDouble();
		logger.info("Count: " + cnt + " // rando: " + randoNumber + " // skip: " + ((int) (randoNumber * cnt)) + " // genre: " + genre);
		DBCursor cur = Song.getSongCollection().find(search).limit(-1).skip((int) (randoNumber * cnt));
		if (cur == null || !cur.hasNext())
			return null;

		DBObject songObj = cur.next();
		if (songObj == null)
			return null;

		return new Song(songObj);
	}
	
	/**
	 * Never returns null: an unknown id throws here, and malformed id text throws in new ObjectId.
	 */
	public static Song getSongById(String id) throws Exception {
		
		DBObject songObj = Song.getSongCollection().findOne(new BasicDBObject("_id", new ObjectId(id)));
		if (songObj == null)
			throw new Exception("Unknown song : " + id);

		return new Song(songObj);
	}
	
	// =======================================================
	// ========= below methods are just standard get collection / index functionality =====
	// ===================================================

	public static DBCollection getSongCollection() {
		Song song = new Song();
		return song.getCollection();
	}

	public static void ensureIndex() {

		DBCollection col = Song.getSongCollection();
		// Indexes the fields used by the lookup and genre filters.
		col.ensureIndex(new BasicDBObject("lookup", true));
		col.ensureIndex(new BasicDBObject("genre", true));
		col.ensureIndex(new BasicDBObject("genre", true));

	}

}
