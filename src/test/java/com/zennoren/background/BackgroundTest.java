/*
 * Checks the background work that Setup starts: genre loading and index creation, round
 * generation, song lookup and game archiving. Each job is switched on by a system property that
 * start sets only for the length of one setup() call. poll then waits up to a minute for the job's
 * effect in the database before the test asserts. lookup() creates the songs awaiting lookup and
 * starts the lookup job a single time, keeping their ids in the static awaiting field, so both
 * lookup tests inspect the results of one shared run.
 */
package com.zennoren.background;

import static org.junit.Assert.*;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.zennoren.ServerTestBase;
import com.zennoren.api.Setup;
import com.zennoren.data.Artist;
import com.zennoren.data.Game;
import com.zennoren.data.Genre;
import com.zennoren.data.Round;
import com.zennoren.data.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class BackgroundTest extends ServerTestBase {

	static String[] awaiting;

	static void start(String flag) {
		// The flag is set only around this setup() call and cleared afterwards, so later setup()
		// calls, such as the one in setupLoadsGenresOnceAndMakesIndexes, run without it.
		System.setProperty(flag, "t");
		new Setup().setup();
		System.clearProperty(flag);
	}

	static void poll(Callable<Boolean> done) throws Exception {
		// Checks the condition, then sleeps 200 ms between checks for at most 60 s. On timeout it
		// returns quietly, so callers must assert the condition themselves.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(200);
	}

	/** One song awaiting lookup per genre (so the lookup's random start in the genre is 0), genres walked A-Z 5 s apart */
	static synchronized String[] lookup() throws Exception {
		// The null check inside a synchronized method lets only the first caller create the four
		// songs and start the lookup; later callers get the same ids.
		if (awaiting == null) {
			awaiting = new String[] {
				Song.createLoadSong("Starlit Laundromat", "Oliver Brightwater", "AM Pop").getSongId(),
				Song.createLoadSong("Copper Sunday", "Velvet Harbor Club", "Alternative/Indie Rock").getSongId(),
				Song.createLoadSong("Caramel Afternoon", "Cassidy Moonfield", "Big Band").getSongId(),
				Song.createLoadSong("Cardboard Rocket Summer", "Paper Comet Parade", "Blues").getSongId() };
			start("SongLookup");
		}
		return awaiting;
	}

	static Song looked(String id) throws Exception {
		// Waits until the job clears the song's lookup flag, then asserts it, so a timeout fails
		// the test.
		poll(() -> Song.getSongById(id).get("lookup") == null);
		Song s = Song.getSongById(id);
		assertNull(s.get("lookup"));
		return s;
	}

	@Test
	public void setupLoadsGenresOnceAndMakesIndexes() throws Exception {
		new Setup().setup();
		List<String> names = new ArrayList<String>();
		for (Genre g : Genre.getAll())
			if (String.valueOf(g.get("rovioId")).startsWith("MA0000"))
				names.add(g.getName());
		// Exactly 26 genres must carry this id prefix, and the set of their names must be just as
		// large, so running setup again loaded no genre twice.
		assertEquals(26, names.size());
		assertEquals(26, new HashSet<String>(names).size());
		assertTrue(names.contains("AM Pop") && names.contains("Standards"));
		// The index info of three collections is joined into one string, and each expected index
		// name must appear in it as a whole quoted name.
		String idx = "" + Song.getSongCollection().getIndexInfo() + Artist.getArtistCollection().getIndexInfo() + Game.getGameCollection().getIndexInfo();
		for (String i : new String[] { "lookup_", "genre_", "name_", "createdDate_-1", "participantList.userName_1_status_1" })
			assertTrue(i, idx.contains("\"" + i + "\""));
	}

	@Test
	public void roundGeneratorStoresRoundsForGetRound() throws Exception {
		stockGenre("AM Pop");
		start("GenerateRounds");
		// Waits until the generator has stored an AM Pop round at adventurousness 4. Round 1 of a
		// new game in that genre must then come from the generator, with five questions.
		poll(() -> Round.getRoundCollection().count(new BasicDBObject("genre", "AM Pop").append("adventurousness", 4)) > 0);
		String user = signup(unique("rg"));
		String game = (String) as(user, "POST", "music/NewGame", "type", "NAME_THAT_TUNE_SONG_SOLO", "songGenre", "AM Pop").json().get("data");
		DBObject r = (DBObject) as(user, "GET", "music/GetRound", "gameId", game, "roundNum", "1").json().get("round");
		assertEquals("Round Generator|AM Pop|4", r.get("updatedBy") + "|" + r.get("genre") + "|" + r.get("adventurousness"));
		assertEquals(5, ((BasicDBList) r.get("questions")).size());
	}

	@Test
	public void songLookupStoresPartnerData() throws Exception {
		// The second awaiting song is expected to get both store ids and a preview URL, and no
		// lookupError.
		Song s = looked(lookup()[1]);
		assertEquals("B00H7566VF", s.getAmazonId());
		assertEquals("565950421", s.getITunesId());
		assertTrue(s.getITunesPreviewURL().endsWith("/itunes-preview/565950421.m4a"));
		assertNull(s.get("lookupError"));
	}

	@Test
	public void songLookupFallsBackToLastFmOrMarksError() throws Exception {
		String[] ids = lookup();
		// The third song falls back to a Last.fm id with no store id. The fourth ends with
		// lookupError "true" and an errorInfo text.
		Song lastFm = looked(ids[2]);
		assertEquals("307721077", lastFm.getLastFMId());
		assertNull(lastFm.get("lookupError"));
		assertNull(lastFm.getAmazonId());
		Song none = looked(ids[3]);
		assertEquals("true", none.get("lookupError"));
		assertTrue(none.getString("errorInfo").startsWith("Neither Amazon nor iTunes knows"));
		// a Last.fm track without a preview (looked up first) stays awaiting lookup, not playable
		Song silent = Song.getSongById(ids[0]);
		assertEquals(true, silent.get("lookup"));
		assertNull(silent.getLastFMId());
	}

	@Test
	public void gameArchiverArchivesOldCompleteGames() throws Exception {
		String user = signup(unique("ga"));
		String[] ids = new String[2];
		// Two solo games are finished; only the first gets a finish date 25 hours (90,000,000 ms)
		// back.
		for (int i = 0; i < 2; i++) {
			ids[i] = (String) as(user, "POST", "music/NewGame", "type", "NAME_THAT_TUNE_SONG_SOLO").json().get("data");
			Game g = Game.getGameById(ids[i]);
			g.finishGame();
			if (i == 0)
				g.put("gameFinishDate", new Date(System.currentTimeMillis() - 25 * 3600000L));
			g.save("test");
		}
		start("GameArchiver");
		// poll waits only for the older game. The newer one, finished just now, must still be
		// Complete, so the archiver chooses games by their finish date.
		poll(() -> Game.getGameById(ids[0]).getStatus() == Game.GameStatus.Archived);
		assertEquals(Game.GameStatus.Archived, Game.getGameById(ids[0]).getStatus());
		assertEquals(Game.GameStatus.Complete, Game.getGameById(ids[1]).getStatus());
	}

}
