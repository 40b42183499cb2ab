/*
 * Stores quiz rounds in the "rounds" collection. Each round has a genre, an adventurousness level
 * and a "questions" list, and each question holds five "answers" plus an "answerIdx" that points
 * at the correct one. generateRoundByGenre builds a round from random playable songs,
 * grabRandoRoundByGenre serves a stored round at random, and loadPreviews adds purchase and
 * preview data to a round's answers. Maintenance passes hide a round by setting its genre to
 * "disabled" while keeping the real genre in "oldGenre", and later restore it from that field.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;
import com.untzuntz.ustack.main.UOpts;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class Round  extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	
	static Logger logger = Logger.getLogger(Round.class);

	public String getCollectionName() {
		return "rounds";
	}
	
	private Round()
	{
		
	}

	public Round(DBObject obj) {

		this.putAll(obj);

	}

	public String getRoundId()
	{
		// Concatenating with an empty string turns the ObjectId into its hex text; a missing _id
		// becomes "null".
		return get("_id") + "";
	}
	
	/**
	 * Changes the round in memory only and saves nothing. Every answer of every question gets a
	 * buy link built from the configured prefix and its songId. Only the correct answer is
	 * enriched with partner ids and preview URLs taken from its stored song. getSongById throws
	 * for an unknown id, so one missing song aborts the whole call.
	 */
	public static void loadPreviews(Round round) throws Exception
	{
		BasicDBList list = round.getQuestions();
		for (int i = 0; i < list.size(); i++)
		{
			DBObject q = (DBObject) list.get(i);
			int answerIdx = (Integer) q.get("answerIdx");
			
			BasicDBList answers = (BasicDBList) q.get("answers");
			for (int j = 0; j < answers.size(); j++)
			{
				DBObject a = (DBObject) answers.get(j);
				a.put("buyLink", UOpts.getString("buyLinkUrlPrefix") + "/api/music/Buy?songId=" + a.get("songId"));
			}
			
			DBObject tgt = (DBObject) answers.get(answerIdx);
			
			Song song = Song.getSongById((String) tgt.get("songId"));
			// Each partner field is copied only when present, so clients must handle any subset of
			// them being absent.
			if (song.getAmazonId() != null)
				tgt.put("amazonId", song.getAmazonId());
			
			if (song.getITunesId() != null)
				tgt.put("itunesId", song.getITunesId());
			
			if (song.getITunesPreviewURL() != null)
				tgt.put("itunesPreviewUrl", song.getITunesPreviewURL());
			
			if (song.getLastFMId() != null)
				tgt.put("lastFmPreviewUrl", "http://play.last.fm/preview/" + song.getLastFMId());
			
		}
		
		return;
	}

	/**
	 * Returns null when no round matches. Because (int)(randoNumber * count) is at most count - 1,
	 * the skip lands inside the set that was just counted.
	 */
	public static Round grabRandoRoundByGenre(String genre,
			double adventurousness) throws Exception
	{
		long count = getRoundCountByGenreAdv(genre, adventurousness);
		
		if (count == 0)
		{
			logger.warn("No rounds available [" + genre + "|" + adventurousness + "]");
			return null;
		}


		// Truncates to the stored integer level, so 0.75 becomes 7.
		int advInt = (int) (adventurousness * 10);
		
		DBObject genreSearch = new BasicDBObject("genre", genre);
		genreSearch.put("adventurousness", advInt);
		
		logger.info("Grabbing round by query: " + genreSearch);
		
		Random rando = new Random( System.currentTimeMillis() );
		double randoNumber = rando.nextDouble();
		
		// A negative limit asks for a single batch and closes the cursor. As an example, count 37
		// with random 0.5 skips 18 documents.
		DBObject roundObj = Round.getRoundCollection().find( genreSearch ).limit(-1).skip((int) (randoNumber * count) ).next();
		return new Round(roundObj);
	}
	
	/**
	 * Builds an unsaved round of five questions with five answers each, so the caller must save
	 * it. The genre needs at least 50 playable songs. The first pass picks each question's correct
	 * song with a distinct artist across the round, and the second pass fills the decoy slots. If
	 * decoys run out, the round is returned with "error" set to "true" instead of throwing.
	 */
	public static Round generateRoundByGenre(String genre, List<String> skipSongs) throws Exception {

		Random rando = new Random(System.currentTimeMillis());

		Round round = new Round();
		round.put("genre", genre);
		round.put("created", new Date());

		int count = Song.getCountSongByGenre(genre);
		if (count < 50)
			throw new Exception("Genre doesn't have enough available songs");

		Hashtable<String,String> artistAnswerMap = new Hashtable<String,String>();
		Hashtable<String,String> titleMap = new Hashtable<String,String>();

		int err = 0;

		if (skipSongs != null)
		{
			logger.info("Building new round for genre [" + genre + "] => Skipping songs [" + skipSongs.size() + "]:");
			
			for (String s : skipSongs)
			{
				logger.info("\t -> Song ID: " + s);
			}
		}
		
		// build the first set of answers - to fill out each question
		BasicDBList questions = round.getQuestions();
		// getQuestions returns a detached new list when the field is absent, so the list is stored
		// now for the later adds to reach the document.
		round.setQuestions( questions );
		for (int i = 0; i < 5; i++) {

			DBObject question = new BasicDBObject();

			int answerIdx = rando.nextInt(5);
			question.put("answerIdx", answerIdx);

			Song song = null;
			// err counts consecutive failed draws: no song, a skipped id, or a repeated artist. It
			// resets on each success, so the limit of 20 applies to each question separately.
			while (song == null && err < 20)
			{

				song = Song.getRandomSongFromGenre(genre, count, rando, null);
				if (song == null)
				{
					err++;
					continue;
				}
				if (skipSongs != null && skipSongs.contains( song.getSongId() ))
				{
					logger.info("Found song in skipSongs list");
					song = null;
					err++;
					continue;
				}
				
				if (artistAnswerMap.get(song.getString("artist")) == null) {

					artistAnswerMap.put(song.getString("artist"), "t");
					err = 0; // reset error counter

				} else {
					song = null;
					err++;
				}
			}

			if (song == null)
				throw new Exception(
						"Genre doesn't have enough available songs");

			BasicDBList answers = new BasicDBList();
			question.put("answers", answers);

			for (int j = 0; j < 5; j++) {

				DBObject answer = new BasicDBObject();

				if (j == answerIdx) {
					answer.put("songId", song.getSongId());
					answer.put("artistId", song.get("artistId"));
					answer.put("title", song.get("title"));
					answer.put("artist", song.get("artist"));
				} else {
					// Placeholder that marks a decoy slot for the second pass to fill.
					answer.put("add", "true");
				}

				answers.add(answer);
			}

			questions.add(question);
		}

		for (int i = 0; i < 5; i++) {

			DBObject question = (DBObject) questions.get(i);
			BasicDBList answers = (BasicDBList) question.get("answers");
			DBObject finalAnswer = (DBObject) answers.get((Integer) question
					.get("answerIdx"));

			err = 0;
			// The artist set is reused per question, so the decoys within one question have
			// distinct artists. titleMap is never cleared, so decoy titles stay unique across the
			// whole round.
			artistAnswerMap.clear();
			for (int j = 0; j < 5; j++) {

				DBObject answer = (DBObject) answers.get(j);

				if ("true".equalsIgnoreCase((String) answer.get("add"))) {

					err = 0; // reset error counter

					boolean added = false;
					while (!added && err < 15)
					{
						
						try
						{
							// Passing the correct answer's artistId excludes that artist in the
							// query, so a decoy never shares the right artist.
							Song song = Song.getRandomSongFromGenre(genre,
									count, rando,
									(String) finalAnswer.get("artistId"));

							// we want to make sure the set of songs that aren't used in the round
							// are also from different artists (and have different titles) to ensure
							// we aren't validating the answer by elimination
							if (song == null 
									|| titleMap.get(song.getString("title")) != null
									|| artistAnswerMap.get(song.getString("artist")) != null) 
							{
	
								logger.error("Invalid song [null? " + (song == null) + "]");
								err++;
							} 
							else 
							{
								answer.put("songId", song.getSongId());
								answer.put("artistId", song.get("artistId"));
								answer.put("title", song.get("title"));
								answer.put("artist", song.get("artist"));
								answer.removeField("add");
								added = true;
								
								artistAnswerMap.put(song.getString("artist"), "t");
								titleMap.put(song.getString("title"), "t");
							}
							
						}
						catch (Exception e)
						{
							logger.warn("Exception during song lookup: " + e.getMessage(), e);
							err++;
						}
					}
					
					// Fifteen consecutive failures for one slot end generation. Later slots and
					// questions keep their "add" placeholders.
					if (err >= 15)
					{
						logger.error("Too many errors while getting round");
						round.put("error", "true");
						return round;
					}

				}

			}

		}

		return round;

	}

	/**
	 * Appends the song to the first question that has fewer than five answers. If none has room,
	 * it opens a new numbered question while there are fewer than five questions. When all five
	 * are full, the song is dropped. Answers added here carry no artistId, and the questions get
	 * no answerIdx.
	 */
	public void addSong(Song song, Random rando) {

		BasicDBList questions = getQuestions();

		// first let's find questions with open slots
		for (int i = 0; i < questions.size(); i++) {
			DBObject q = (DBObject) questions.get(i);
			if (addToQuestion(q, song, rando))
			{
				setQuestions(questions);
				return;
			}
		}

		// if we get here, then there were no open slots - so we have to add
		// another question if we can
		if (questions.size() < 5) {
			DBObject q = new BasicDBObject();
			q.put("question", (questions.size() + 1));

			addToQuestion(q, song, rando);

			questions.add(q);
		}

		setQuestions(questions);
	}

	/**
	 * Returns true only when the song was added. A missing answers list is created and put back so
	 * it stays attached to the question.
	 */
	private boolean addToQuestion(DBObject q, Song song, Random rando) {

		BasicDBList answers = (BasicDBList) q.get("answers");
		if (answers == null)
			answers = new BasicDBList();

		if (answers.size() < 5) {
			
			BasicDBObject tObj = new BasicDBObject();
			tObj.put("songId", song.getSongId());
			tObj.put("title", song.get("title"));
			tObj.put("artist", song.get("artist"));
			answers.add(tObj);

			q.put("answers", answers);

			return true;
		}

		return false;
	}

	/**
	 * Checks the song behind each correct answer in every stored round. A song missing its preview
	 * URL is flagged with lookupError "itunes"; otherwise, one missing amazonId is flagged
	 * "amazon". loadFailedPartnerData later retries songs by these reasons. A round whose correct
	 * songs are all complete is restored, otherwise it is disabled, and it is saved in both cases.
	 */
	public static void validateRoundAnswers() throws Exception
	{
		
		int badSongs = 0;
		
		DBCollection col = Round.getRoundCollection();
		DBCursor cur = col.find();
		while ( cur.hasNext() ) 
		{
			Round round = new Round(cur.next());			
			BasicDBList questions = round.getQuestions();
			
			boolean allGood = true;
			for (int i = 0; i < questions.size(); i++) {
				DBObject q = (DBObject) questions.get(i);
				
				BasicDBList answers = (BasicDBList) q.get("answers");
				DBObject ans = (DBObject) answers.get((Integer) q.get("answerIdx"));
				
				String songId = (String) ans.get("songId");
				
				Song song = Song.getSongById(songId);
				if (song != null)
				{
					if (song.getITunesPreviewURL() == null)
					{
						song.put("lookupError", "itunes");
						song.save("round checker");
						
						badSongs++;
						logger.info(badSongs + " bad songs found");
						allGood = false;
					}
					else if (song.getAmazonId() == null)
					{
						song.put("lookupError", "amazon");
						song.save("round checker");
						
						badSongs++;
						logger.info(badSongs + " bad songs found");
						allGood = false;
					}
				}
				else
					allGood = false;
				
			}

			if (allGood)
				round.bringRoundBack();
			else
				round.invalidateRound();
			round.save();
		}
	}
	
	public void bringRoundBack()
	{

		// Rounds that were never disabled have no oldGenre and are left unchanged; restoring keeps
		// the oldGenre field.
		if (get("oldGenre") != null)
		{
			put("genre", getString("oldGenre"));
			save("loadMissingPartnerData");
		}
		
	}
	
	public void invalidateRound()
	{
		
		// if the round was already invalidated from another matching artist / title, don't grab the old genre
		if (! "disabled".equalsIgnoreCase( getString("genre") ) )
			put("oldGenre", getString("genre"));
		
		// A "disabled" genre keeps the round out of the genre queries in grabRandoRoundByGenre and
		// getRoundCountByGenreAdv.
		put("genre", "disabled");
		save("loadMissingPartnerData");
	}

	/**
	 * Called after a song's partner data is reloaded. If songId is the correct answer of any
	 * question, the round is disabled the same way invalidateRound does it. If the song is only a
	 * decoy or absent, a disabled round is restored from oldGenre. The comparison ignores case.
	 */
	public void handleFailed(String songId) 
	{
		
		BasicDBList questions = getQuestions();
		
		boolean isAnAnswer = false;
		for (int i = 0; i < questions.size(); i++) {
			DBObject q = (DBObject) questions.get(i);
			
			BasicDBList answers = (BasicDBList) q.get("answers");
			DBObject ans = (DBObject) answers.get((Integer) q.get("answerIdx"));
			
			if ( songId.equalsIgnoreCase((String) ans.get("songId")) )
				isAnAnswer = true;
		}
		
		if (! isAnAnswer)
		{
			if (get("oldGenre") != null)
			{
				put("genre", getString("oldGenre"));
				save("loadMissingPartnerData");
			}
		}
		else
		{
			// if the round was already invalidated from another matching artist / title, don't grab the old genre
			if (! "disabled".equalsIgnoreCase( getString("genre") ) )
				put("oldGenre", getString("genre"));
			
			put("genre", "disabled");
			save("loadMissingPartnerData");
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public BasicDBList getQuestions() {
		// Returns the stored list itself, so edits change the round. A missing field yields a new
		// list that is not stored until setQuestions is called.
		BasicDBList ret = (BasicDBList) get("questions");
		if (ret == null)
			ret = new BasicDBList();
		return ret;
	}
	
	public void setQuestions(BasicDBList list) {
		put("questions", list);
	}

	/**
	 * Uses the same query and the same truncation as grabRandoRoundByGenre, which relies on this
	 * count to bound its skip.
	 */
	public static long getRoundCountByGenreAdv(String genre,
			double adventurousness) {
		
		int advInt = (int) (adventurousness * 10);
		
		BasicDBObject search = new BasicDBObject("genre", genre).append("adventurousness", advInt);
		
		return Round.getRoundCollection().count(search);
	}

	public static List<Round> getBySong(String songId) {
		
		List<Round> ret = new ArrayList<Round>();
		DBCollection col = Round.getRoundCollection();
		// Dot notation matches when any answer in any question has this songId, decoys included.
		DBCursor cur = col.find( new BasicDBObject("questions.answers.songId", songId));
		
		while ( cur.hasNext() ) 
		{
			Round r = new Round(cur.next());			
			ret.add(r);
		}
		
		return ret;
	}
	
	public static Round getById(String id) throws Exception
	{

		// new ObjectId throws for text that is not a valid id, before any query runs.
		DBObject roundObj = Round.getRoundCollection().findOne(new BasicDBObject("_id", new ObjectId(id)));
		if (roundObj == null)
			throw new Exception("Unknown game");

		return new Round(roundObj);
	}

	// =======================================================
	// ==== below methods are just standard get collection functionality =====
	// ===================================================
	
	public static DBCollection getRoundCollection() {
		// A throwaway instance exists only to call the inherited instance method getCollection.
		Round round = new Round();
		return round.getCollection();
	}
}
