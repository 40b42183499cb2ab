/*
 * Plays games through the HTTP API: creation and update, invitations by user or e-mail, joining,
 * starting, rounds of five questions with normal and bonus answers, turn order, resignation and
 * completion. Before the class runs, one genre is stocked with 64 songs so rounds can be drawn
 * from it. started() builds a game with every listed user joined, turn() plays one user's five
 * questions, and ok() and refused() check each answer's status. Results are read back through
 * GetGame, GetRound and the data layer, and compared field by field.
 */
package com.zennoren.api;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.NotificationInst;
import com.untzuntz.ustack.data.NotificationTemplate;
import com.untzuntz.ustack.data.UserAccount;
import com.zennoren.ServerTestBase;
import com.zennoren.data.Game;
import com.zennoren.data.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest extends ServerTestBase {

	/**
	 * stockGenre returns early once the genre holds 64 songs, so repeated runs reuse the same
	 * songs.
	 */
	static final String GENRE = "GameTest Tunes";

	@BeforeClass
	public static void stock() throws Exception {
		stockGenre(GENRE);
	}

	static DBObject ok(Answer a) {
		// Puts the whole answer in the failure message, then parses the body.
		assertEquals(a.toString(), 200, a.status);
		return a.json();
	}

	static void refused(Answer a, String text) {
		assertEquals(a.toString(), 400, a.status);
		// A refusal is status 400 with errorText containing the fragment, not equal to it.
		assertTrue(a.toString(), a.json().get("errorText").toString().contains(text));
	}

	static String user() throws Exception {
		return signup(unique("gt"));
	}

	static String newGame(String u, String... nv) throws Exception {
		return (String) ok(as(u, "POST", "music/NewGame", nv)).get("data");
	}

	static DBObject game(String u, String id) throws Exception {
		return (DBObject) ok(as(u, "GET", "music/GetGame", "gameId", id)).get("game");
	}

	static DBObject part(DBObject game, String u) {
		// Linear search by userName; returns null when no participant has that name.
		for (Object p : (BasicDBList) game.get("participantList"))
			if (u.equals(((DBObject) p).get("userName")))
				return (DBObject) p;
		return null;
	}

	static Answer invite(String u, String id, String type, String who) throws Exception {
		// The pretty name is "P" plus the invitee, so tests can see where it is copied.
		return as(u, "POST", "music/InviteParticipant", "gameId", id, "type", type, "invitee", who, "inviteePrettyName", "P" + who);
	}

	/** A game of users[0] in our genre, the others invited and joined, started */
	static String started(String type, String max, String pts, String... users) throws Exception {
		// A null max or pts value is dropped from the request by callWithKey, so the server's own
		// default applies.
		String id = newGame(users[0], "type", type, "songGenre", GENRE, "maxRounds", max, "pointsToWin", pts);
		for (int i = 1; i < users.length; i++) {
			ok(invite(users[0], id, "twf", users[i]));
			ok(as(users[i], "POST", "music/JoinGame", "gameId", id));
		}
		ok(as(users[0], "POST", "music/StartGame", "gameId", id));
		return id;
	}

	static DBObject round(String u, String id, int r) throws Exception {
		return (DBObject) ok(as(u, "GET", "music/GetRound", "gameId", id, "roundNum", "" + r)).get("round");
	}

	static DBObject question(DBObject round, int q) {
		return (DBObject) ((BasicDBList) round.get("questions")).get(q);
	}

	/** Answers question q of round r with idx; bonus: the bonus answer in bonus mode, null for normal mode */
	static Answer answer(String u, String id, int r, int q, int idx, int pts, String bonus) throws Exception {
		// In normal mode bonusAnswer is null and so is left out of the request.
		return as(u, "POST", "music/AnswerRoundQuestion", "gameId", id, "roundNum", "" + r, "questionIdx", "" + q, "userAnswer", "" + idx,
				"points", "" + pts, "mode", bonus == null ? "normal" : "bonus", "bonusAnswer", bonus);
	}

	/** Plays the user's 5 songs of round r: the first right for pts (bonus missed) if pts > 0, the rest wrong; the game after */
	static DBObject turn(String u, String id, int r, int pts) throws Exception {
		// Trace for pts = 10 with right index c: question 0 gets a normal answer c for 10 points,
		// then a bonus answer "0" at index -1 for 0 points. Questions 1 to 4 each get one normal
		// answer (c + 1) % 5, which differs from c for every c in 0..4, e.g. 4 becomes 0. The game
		// returned is the one answered to the last call. With pts = 0 all five are wrong.
		DBObject round = round(u, id, r), g = null;
		for (int q = 0; q < 5; q++) {
			int c = (Integer) question(round, q).get("answerIdx");
			boolean right = q == 0 && pts > 0;
			if (right)
				ok(answer(u, id, r, q, c, pts, null));
			g = (DBObject) ok(answer(u, id, r, q, right ? -1 : (c + 1) % 5, 0, right ? "0" : null)).get("game");
		}
		return g;
	}

	@Test
	public void inviteParticipant() throws Exception {
		String c = user(), a = user(), b = user(), mail = unique("new") + "@example.com";
		String id = newGame(c, "type", "NAME_THAT_TUNE_SONG_GROUP");
		ok(invite(c, id, "twf", a));
		// b has an account, so an invite to b's address is listed under b's user name with status
		// Invited.
		ok(invite(c, id, "email", b + "@example.com"));
		// An unknown address is listed under the address itself with refId set to the returned
		// inviteUid. Creator plus three invitees makes the four participants checked below.
		String uid = (String) ok(invite(c, id, "email", mail)).get("inviteUid");
		refused(invite(c, id, "myspace", unique("x")), "Unknown invite type");
		refused(invite(user(), id, "twf", a), "not part");
		DBObject g = game(c, id);
		assertEquals("Invited", part(g, a).get("status"));
		assertEquals("Invited", part(g, b).get("status"));
		assertEquals(uid, part(g, mail).get("refId"));
		assertEquals(4, ((BasicDBList) g.get("participantList")).size());
	}

	@Test
	public void inviteByReferenceJoinsOnAuthentication() throws Exception {
		String c = user(), mail = unique("ref") + "@example.com";
		String id = newGame(c, "type", "NAME_THAT_TUNE_SONG_GROUP");
		String uid = (String) ok(invite(c, id, "email", mail)).get("inviteUid");
		String u = user();
		// Logging in with the inviteUid hands the address participant to this user. It becomes
		// Joined and takes the invite's pretty name, which is also stored on the account, and the
		// address entry disappears.
		ok(as(u, "GET", "music/Authentication", "inviteUid", uid));
		DBObject g = game(u, id), p = part(g, u);
		assertEquals("Joined", p.get("status"));
		assertEquals("P" + mail, p.get("inviteePrettyName"));
		assertNull(part(g, mail));
		assertEquals("P" + mail, UserAccount.getUser(u).get("prettyName"));
	}

	@Test
	public void joinGameNotifiesCreator() throws Exception {
		String c = user(), a = user();
		// Subscribes the creator to the joined event by e-mail directly through the data layer.
		NotificationInst n = NotificationInst.subscribe(NotificationTemplate.getNotificationTemplate("music.game.userjoined"), "music.game.userjoined", c);
		n.addType("email", c + "@example.com");
		n.save(c);
		String id = newGame(c, "type", "NAME_THAT_TUNE_SONG_GROUP");
		ok(invite(c, id, "twf", a));
		refused(as(user(), "POST", "music/JoinGame", "gameId", id), "not part");
		ok(as(a, "POST", "music/JoinGame", "gameId", id));
		assertEquals("Joined", part(game(c, id), a).get("status"));
		// The matching mail must name the game id and contain a JSON part whose userName is the
		// joiner.
		assertNotNull(delivery("deliver email to " + c + "@example.com [music.game.userjoined]", id, "\"part\" : { \"userName\" : \"" + a + "\""));
	}

	@Test
	public void skipTurnOnlyByCurrentPlayer() throws Exception {
		String a = user(), b = user();
		// a, the creator, moves first; after both players skip, the game is in round 1 and a is
		// current again.
		String id = started("NAME_THAT_TUNE_SONG", null, null, a, b);
		refused(as(b, "POST", "music/SkipTurn", "gameId", id), "not the current player");
		ok(as(a, "POST", "music/SkipTurn", "gameId", id));
		refused(as(a, "POST", "music/SkipTurn", "gameId", id), "not the current player");
		ok(as(b, "POST", "music/SkipTurn", "gameId", id));
		assertEquals(1, game(a, id).get("round"));
		ok(as(a, "POST", "music/SkipTurn", "gameId", id));
	}

	@Test
	public void resignGameAndPlayer() throws Exception {
		String c = user(), a = user(), b = user();
		String id = newGame(c, "type", "NAME_THAT_TUNE_SONG_GROUP");
		ok(invite(c, id, "twf", a));
		ok(invite(c, id, "twf", b));
		// Only the creator may resign another player; the refused attempt leaves b Invited.
		refused(as(a, "POST", "music/ResignPlayer", "gameId", id, "playerUserName", b), "not creator");
		assertEquals("Invited", part(game(c, id), b).get("status"));
		ok(as(c, "POST", "music/ResignPlayer", "gameId", id, "playerUserName", b));
		ok(as(a, "POST", "music/ResignGame", "gameId", id));
		DBObject g = game(c, id);
		assertEquals("Resigned", part(g, a).get("status"));
		assertEquals("Resigned", part(g, b).get("status"));
		// After a resigns, the game is no longer listed as in progress for a.
		assertFalse(as(a, "GET", "music/GamesInProgress").body.contains(id));
	}

	@Test
	public void gamesInProgressAndHistoric() throws Exception {
		String u = user();
		// Statuses are set directly. Entry 4 is also Archived but created 31 days ago. Each game
		// gets one song history entry, so the absence of historyList in the listing is a real
		// check.
		String[] st = { "Pending", "InProgress", "Complete", "Archived", "Archived" }, ids = new String[5];
		for (int i = 0; i < 5; i++) {
			Game g = Game.getGameById(ids[i] = newGame(u, "type", "NAME_THAT_TUNE_SONG_SOLO"));
			g.setStatus(Game.GameStatus.valueOf(st[i]));
			g.addSongHistory(u, "song", null, 0);
			Calendar old = Calendar.getInstance();
			old.add(Calendar.DATE, -31);
			if (i == 4)
				g.put("createdDate", old.getTime());
			g.save(u);
		}
		BasicDBList now = (BasicDBList) ok(as(u, "GET", "music/GamesInProgress")).get("games");
		Set<String> got = new HashSet<String>();
		for (Object o : now) {
			got.add("" + ((DBObject) o).get("_id"));
			assertNull(((DBObject) o).get("historyList"));
		}
		// In progress covers Pending, InProgress and Complete. Historic lists only the recent
		// Archived game, never the 31-day-old one.
		assertEquals(new HashSet<String>(Arrays.asList(ids[0], ids[1], ids[2])), got);
		BasicDBList old = (BasicDBList) ok(as(u, "GET", "music/HistoricGames")).get("games");
		assertEquals(1, old.size());
		assertEquals(ids[3], "" + ((DBObject) old.get(0)).get("_id"));
	}

	static void assertGame(DBObject g, Object... values) {
		// Order compared: type, genre, pointsToWin, maxRounds, name.
		assertEquals(Arrays.asList(values), Arrays.asList(g.get("type"), g.get("genre"), g.get("pointsToWin"), g.get("maxRounds"), g.get("name")));
	}

	@Test
	public void newGameAndUpdateGame() throws Exception {
		String c = user();
		String id = newGame(c, "type", "NAME_THAT_TUNE_ARTIST_GROUP", "songGenre", GENRE, "pointsToWin", "30", "maxRounds", "7", "name", "n1");
		assertGame(game(c, id), "NAME_THAT_TUNE_ARTIST_GROUP", GENRE, 30, 7, "n1");
		refused(as(c, "POST", "music/NewGame", "type", "POLKA"), "Unknown Game Type");
		ok(as(c, "POST", "music/UpdateGame", "gameId", id, "type", "NAME_THAT_TUNE_SONG_HEAD2HEAD", "songGenre", "Jazz", "pointsToWin", "40", "maxRounds", "3", "name", "n2"));
		assertGame(game(c, id), "NAME_THAT_TUNE_SONG_HEAD2HEAD", "Jazz", 40, 3, "n2");
		refused(as(c, "POST", "music/UpdateGame", "gameId", id, "type", "POLKA"), "Unknown Game Type");
		refused(as(user(), "POST", "music/UpdateGame", "gameId", id, "name", "x"), "not part");
		// The two refused updates left every stored value unchanged.
		assertGame(game(c, id), "NAME_THAT_TUNE_SONG_HEAD2HEAD", "Jazz", 40, 3, "n2");
	}

	@Test
	public void getGameAndStartGame() throws Exception {
		String c = user(), a = user(), mail = unique("inv") + "@example.com", dev = unique("dev");
		ok(as(a, "POST", "music/ManageDeviceID", "action", "add", "deviceType", "ios", "deviceId", dev));
		// A game holding only its creator cannot be started.
		refused(as(c, "POST", "music/StartGame", "gameId", newGame(c, "type", "NAME_THAT_TUNE_ARTIST_HEAD2HEAD")), "single participant");
		String id = newGame(c, "type", "NAME_THAT_TUNE_SONG_GROUP");
		ok(invite(c, id, "twf", a));
		ok(invite(c, id, "email", mail));
		refused(as(user(), "GET", "music/GetGame", "gameId", id), "not part");
		refused(as(a, "POST", "music/StartGame", "gameId", id), "only creator");
		assertEquals("Pending", game(a, id).get("status"));
		ok(as(c, "POST", "music/StartGame", "gameId", id));
		DBObject g = game(a, id);
		assertEquals(id, "" + g.get("_id"));
		assertEquals("InProgress", g.get("status"));
		assertNotNull(g.get("startDate"));
		// Starting sends the pending invites: a newuser mail to the address without an account,
		// and an existinguser push to the device a registered earlier.
		assertNotNull(delivery("deliver email to " + mail + " [music.game.invite.newuser]", id));
		assertNotNull(delivery("deliver ios-push to " + dev + " [music.game.invite.existinguser]", id));
	}

	@Test
	public void getRoundIsStoredAndCompared() throws Exception {
		String c = user();
		String id = started("NAME_THAT_TUNE_SONG_SOLO", null, null, c);
		DBObject[] rounds = { round(c, id, 0), round(c, id, 1) };
		// Asking again for round 0 returns the stored round with the same _id. The game's
		// roundList keeps each round's id as a string with its number.
		assertEquals(rounds[0].get("_id"), round(c, id, 0).get("_id"));
		assertNotEquals(rounds[0].get("_id"), rounds[1].get("_id"));
		refused(as(user(), "GET", "music/GetRound", "gameId", id, "roundNum", "0"), "not part");
		DBObject stored = (DBObject) ((BasicDBList) game(c, id).get("roundList")).get(1);
		assertEquals(Arrays.asList("" + rounds[1].get("_id"), 1), Arrays.asList(stored.get("roundId"), stored.get("roundNum")));
		// Labels like "r1q2a3 => Title-Artist" cover 2 rounds × 5 questions × 5 answers = 50
		// entries. rep holds each label whose title-artist pair already appeared. RoundCompare
		// must return both lists in the same order.
		List<String> sum = new ArrayList<String>(), rep = new ArrayList<String>();
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 5; j++) {
				DBObject q = question(rounds[i], j);
				BasicDBList answers = (BasicDBList) q.get("answers");
				for (int k = 0; k < 5; k++) {
					DBObject a = (DBObject) answers.get(k);
					assertEquals(base + "music/Buy?songId=" + a.get("songId"), a.get("buyLink"));
					String key = a.get("title") + "-" + a.get("artist");
					sum.add("r" + (i + 1) + "q" + (j + 1) + "a" + (k + 1) + " => " + key);
					if (!seen.add(key))
						rep.add(sum.get(sum.size() - 1));
				}
				DBObject right = (DBObject) answers.get((Integer) q.get("answerIdx"));
				// stockGenre gave song n itunesId n and amazonId "ASIN" + n, so the right answer's
				// ids must pair that way.
				assertEquals("ASIN" + right.get("itunesId"), right.get("amazonId"));
			}
		DBObject cmp = ok(call("GET", "music/RoundCompare", "gameId", id));
		assertEquals(sum, cmp.get("summary"));
		assertEquals(rep, cmp.get("repeats"));
	}

	@Test
	public void answersBonusAndSoloRounds() throws Exception {
		String c = user();
		String id = started("NAME_THAT_TUNE_SONG_SOLO", null, null, c);
		DBObject r = round(c, id, 0);
		int[] right = new int[5];
		for (int q = 0; q < 5; q++)
			right[q] = (Integer) question(r, q).get("answerIdx");
		refused(answer(user(), id, 0, 0, right[0], 10, null), "not part");
		// A right normal answer scores 10 without lowering songsLeftInRound (still 5). The
		// following bonus call adds 5 (15) and lowers it to 4.
		DBObject p = part((DBObject) ok(answer(c, id, 0, 0, right[0], 10, null)).get("game"), c);
		assertEquals(Arrays.asList(10, 5), Arrays.asList(p.get("score"), p.get("songsLeftInRound")));
		p = part((DBObject) ok(answer(c, id, 0, 0, 3, 5, "3")).get("game"), c);
		assertEquals(Arrays.asList(15, 4), Arrays.asList(p.get("score"), p.get("songsLeftInRound")));
		// Question 1 is wrong and question 2 is answered with -1; these are the two incorrect
		// answers asserted below.
		ok(answer(c, id, 0, 1, (right[1] + 1) % 5, 10, null));
		ok(answer(c, id, 0, 2, -1, 10, null));
		ok(answer(c, id, 0, 3, right[3], 10, null));
		ok(answer(c, id, 0, 3, 1, 7, "2"));
		ok(answer(c, id, 0, 4, right[4], 10, null));
		DBObject g = (DBObject) ok(answer(c, id, 0, 4, -1, 9, "2")).get("game");
		p = part(g, c);
		// 35 is 15 plus 10 each for questions 3 and 4, so their bonus calls add nothing. After the
		// fifth question the player and the game move to round 1 with 5 songs left.
		assertEquals(Arrays.asList(35, 2, 5, 1, 1, "InProgress"),
				Arrays.asList(p.get("score"), p.get("incorrectAnswers"), p.get("songsLeftInRound"), p.get("round"), g.get("round"), g.get("status")));
		List<Object> songs = new ArrayList<Object>(), want = new ArrayList<Object>(), scores = new ArrayList<Object>();
		for (Object h : (BasicDBList) g.get("historyList")) {
			songs.add(((DBObject) h).get("songId"));
			scores.add(((DBObject) h).get("score"));
		}
		// History records the correct answer's song for every question, even those answered wrong,
		// with scores 10, 0, 0, 10, 10.
		for (int q = 0; q < 5; q++)
			want.add(((DBObject) ((BasicDBList) question(r, q).get("answers")).get(right[q])).get("songId"));
		assertEquals(want, songs);
		assertEquals(Arrays.asList(10, 0, 0, 10, 10), scores);
		// A third incorrect answer, the first of round 1, ends the solo game.
		g = (DBObject) ok(answer(c, id, 1, 0, -1, 0, null)).get("game");
		assertEquals("Complete", g.get("status"));
		assertNotNull(g.get("gameFinishDate"));
		assertEquals("Answered wrong three times - you're out!", g.get("lastGameActionText"));
	}

	@Test
	public void randomSongSkippedPastTheEndIsNull() throws Exception {
		// The draw is pinned at 0.99; with 64 passed as the second argument the lookup must return
		// null, not throw.
		Random last = new Random() { public double nextDouble() { return 0.99; } };
		String artistId = (String) Song.getSongCollection().findOne(new BasicDBObject("genre", GENRE)).get("artistId");
		assertNull(Song.getRandomSongFromGenre(GENRE, 64, last, artistId));
	}

	@Test
	public void groupRoundsEndAtMaxRoundsWithWinner() throws Exception {
		String a = user(), b = user(), dev = unique("dev");
		ok(as(b, "POST", "music/ManageDeviceID", "action", "add", "deviceType", "ios", "deviceId", dev));
		// Group game with 2 rounds. Within a round b may play before a, but each player plays only
		// once per round.
		String id = started("NAME_THAT_TUNE_SONG_GROUP", "2", null, a, b);
		DBObject g = turn(b, id, 0, 0);
		assertEquals(0, g.get("round"));
		refused(answer(b, id, 0, 0, 0, 0, null), "not the current player");
		g = turn(a, id, 0, 10);
		// Once both have played, the round advances, both players are back to 5 songs, and b's
		// device gets a nextround push.
		assertEquals(Arrays.asList(1, 5, 5), Arrays.asList(g.get("round"), part(g, a).get("songsLeftInRound"), part(g, b).get("songsLeftInRound")));
		assertNotNull(delivery("deliver ios-push to " + dev + " [music.game.nextround]", id));
		turn(a, id, 1, 0);
		assertEquals("InProgress", game(a, id).get("status"));
		g = turn(b, id, 1, 0);
		// After both play round 1 the game completes at round 2. a wins with 10 points against 0.
		assertEquals(Arrays.asList("Complete", a, 2), Arrays.asList(g.get("status"), g.get("gameWinner"), g.get("round")));
		assertNotNull(delivery("deliver ios-push to " + dev + " [music.game.finished]", id));
	}

	@Test
	public void headToHeadTurnsEndByPointsToWin() throws Exception {
		String a = user(), b = user();
		// Head-to-head with maxRounds 0 and pointsToWin 20; a moves first and the players then
		// alternate.
		String id = started("NAME_THAT_TUNE_SONG_HEAD2HEAD", "0", "20", a, b);
		refused(answer(b, id, 0, 0, 0, 0, null), "not the current player");
		turn(a, id, 0, 19);
		refused(answer(a, id, 0, 0, 0, 0, null), "not the current player");
		DBObject g = turn(b, id, 0, 0);
		// a holds 19, below 20, so the game continues into round 1.
		assertEquals(Arrays.asList("InProgress", 1, 19), Arrays.asList(g.get("status"), g.get("round"), part(g, a).get("score")));
		turn(a, id, 1, 1);
		g = turn(b, id, 1, 0);
		// a's extra point reaches exactly 20. The game completes only after b has also played
		// round 1, with a as winner.
		assertEquals(Arrays.asList("Complete", a, 20), Arrays.asList(g.get("status"), g.get("gameWinner"), part(g, a).get("score")));
	}

}
