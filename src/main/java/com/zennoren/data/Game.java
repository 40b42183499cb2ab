/*
 * Keeps a music guessing game as one MongoDB document in the "games" collection and runs its turn
 * and round flow. Participants, rounds and song history are embedded lists, read through
 * getParticipantList, getRoundList and getHistoryList and written back through the matching
 * setters. A player's action goes through nextPlayer, which moves that player's own round counter
 * on. Once every joined player has acted, it calls bumpRound, which checks the win limits and
 * either ends the game through finishGame or sends next-round notifications. handleExpiration runs
 * the same skipping when actionExpires has passed. Only getRound(int) and archiveGames call save,
 * so the other mutators change the document in memory only.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.main.UNotificationSvc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class Game extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(Game.class);
	
	public String getCollectionName() { return "games"; }

	/**
	 * The no-argument instance is used by the static helpers only to reach the collection, and by
	 * createGame as an empty document.
	 */
	private Game() { }
	public Game(DBObject obj) {
		this.putAll(obj);
	}
	
	public String getGameId() {
		// Concatenation gives the ObjectId's text, or the string "null" while the document has no
		// _id.
		return get("_id") + "";
	}
	
	public static void ensureIndexes() {
		DBCollection col = new Game().getCollection();
		col.ensureIndex(new BasicDBObject("createdDate", -1));
		// Serves lookups by participant user name together with game status, as getGames does.
		col.ensureIndex(new BasicDBObject("participantList.userName", 1).append("status", 1));
	}
	
	public static void archiveGames(GameStatus status, int age) {

		DBCollection col = new Game().getCollection();
		Calendar now = Calendar.getInstance();
		// The cutoff is now plus age hours. For example, age -24 selects games whose finish date
		// is at least 24 hours in the past.
		now.add(Calendar.HOUR, age);
		
		DBObject search = 
				new BasicDBObject("status", status.getStatus())
				.append("gameFinishDate", new BasicDBObject("$lte", now.getTime()));
		
		DBCursor cur = col.find(search);
		logger.info("Archiving " + cur.count() + " games [" + search + "]");
		
        while (cur.hasNext())
        {
        	// Each matching game is re-wrapped, marked Archived and saved on its own under the
        	// actor label "System Archiver".
        	Game game = new Game(cur.next());
        	game.setStatus(GameStatus.Archived);
        	game.save("System Archiver");
        }		
		
	}
	
	@SuppressWarnings("deprecation")
	public static Game createGame(String createdBy) {

		// The new game is not saved here. setType below also fixes pointsToWin at 0 and maxRounds
		// at 5 for the default group type.
		Game ret = new Game();
		ret.put("name", "No Name");
		ret.put("createdBy", createdBy);
		ret.put("createdDate", new Date());
		ret.put("status", GameStatus.Pending.getStatus());
		// Stored as a string because isBonusEnabled compares it case-insensitively with "true".
		ret.put("bonusEnabled", "true");
		ret.put("round", 0);
		ret.put("songsPerRound", 5);
		ret.setType(GameType.NAME_THAT_TUNE_SONG_GROUP);
		
		Participant creator = new Participant(createdBy);
		UserAccount u = UserAccount.getUser(createdBy);
		if (u != null && u.get("prettyName") != null)
		{
			creator.put("inviteePrettyName", u.get("prettyName"));
			ret.put("createdByName", u.get("prettyName"));
		}
		// Falls back to the raw user name when there is no account or it has no prettyName.
		if (ret.get("createdByName") == null)
			ret.put("createdByName", createdBy);
		
		// The creator must be Joined, because every turn and notification loop skips participants
		// with any other status.
		creator.markJoined();
		ret.addParticipant(creator);
		
		
		return ret;
	}

	public int getActionExpirationHours()
	{
		// Defaults to 48 hours when the game sets no value.
		return getInt("actionExpirationHours", 48);
	}
	
	public void calculateActionExpirationTime()
	{
		Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR, getActionExpirationHours());
		// Stores an absolute time, which getExpiredGames queries with $lt now and handleExpiration
		// compares against.
		put("actionExpires", now.getTime());
	}
	
	public int getRound()
	{
		return getInt("round", 0);
	}

	/**
	 * roundList entries map roundNum to roundId. If no stored round matches, one is picked or
	 * generated, linked under roundNum and the game is saved, so a repeat call returns the same
	 * round.
	 */
	public Round getRound(int roundNum) throws Exception
	{
		Round round = null;
		
		BasicDBList roundList = getRoundList();
		for (int i=0; i < roundList.size(); i++)
		{
			DBObject obj = (DBObject) roundList.get(i);
			// The unboxing cast requires roundNum to be stored as an Integer. When several entries
			// match, the last resolvable one wins.
			if (roundNum == (Integer) obj.get("roundNum"))
			{
				round = Round.getById((String) obj.get("roundId"));

				if (round == null)
				{
					// An entry whose round document no longer exists is dropped, and i steps back
					// so the entry shifted into this slot is not skipped.
					roundList.remove(i);
					i--;
				}
				
			}
		}
		
		if (round == null)
		{
			// With the system property set to "true" in any case, a fresh round is generated from
			// the genre plus the songs already in this game's history.
			if ("true".equalsIgnoreCase(System.getProperty("OnTheFlyRoundGen")) )
			{
				round = Round.generateRoundByGenre(getGenre(), getSongListSummary());
				round.save("Game Round Gen");
			}

			else {

				// try the "graded" random way
				for (int tryNum=0; tryNum < 5 && round == null; tryNum++)
				{
					boolean found = false;
					// Up to five random picks for the genre are tried. A pick is rejected if its
					// roundId is already linked to this game, and a null pick stops the tries at
					// once.
					Round testRound = Round.grabRandoRoundByGenre(getGenre(), .4);
					if (testRound == null)
						break;
					
					for (int i=0; i < roundList.size(); i++)
					{
						DBObject obj = (DBObject) roundList.get(i);
						if (testRound.getRoundId().equals(obj.get("roundId")))
							found = true;
					}
					
					if (!found)
						round = testRound;
				}
				
				// we couldn't find a round properly, lets just grab one and hope for the best
				if (round == null)
				{
					// This last resort passes no song history and saves the new round before it is
					// linked.
					round = Round.generateRoundByGenre(getGenre(), null);
					round.save("Game Round Gen");
				}
				
			}

			roundList.add(new BasicDBObject("roundId", round.getRoundId()).append("roundNum", roundNum));
			this.setRoundList(roundList);
			this.save();
		}
		
		return round;
	}
	
	public void bumpRound()
	{
		// The game round goes up first, so the maxRounds check below sees the new value. Group
		// types also restart the action clock.
		int round = getRound();
		round++;
		put("round", round);
		
		GameType type = getType();
		if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP))
			calculateActionExpirationTime();
		
		// check for game winner
		BasicDBList parts = getParticipantList();
		// The scan keeps the first participant with the strictly highest score, so ties go to the
		// earlier list entry. highScoreUser stays null if nobody scored above zero.
		int highScore = 0;
		String highScoreUser = null;
		for (int i=0; i < parts.size(); i++) {
			Participant part = new Participant((DBObject) parts.get(i));
			if (part.getScore() > highScore) {
				highScore = part.getScore();
				highScoreUser = part.getUserName();
			}
		}
		
		// A limit of zero disables that rule. For example, a group game with maxRounds 5 ends when
		// this call moves the round from 4 to 5, and the default types end at 10000 points.
		if (this.getPointsToWin() > 0 && highScore >= this.getPointsToWin()) {
			
			setGameWinner(highScoreUser);
			finishGame();
			return;
			
		}
		
		else if (this.getMaxRounds() > 0 && this.getRound() >= getMaxRounds()) {
			
			setGameWinner(highScoreUser);
			finishGame();
			return;
			
		}
		
		
		// notifications for the next round
		UNotificationSvc svc = null;
		// Only group and head-to-head games notify. For the other types svc stays null, and the
		// loop below just resets song counts.
		if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP) || type.equals(GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD) || type.equals(GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD)) {
			svc = new UNotificationSvc();
			svc.setData("game", this);
		}
		
		for (int i=0; i < parts.size(); i++) {
			Participant part = new Participant((DBObject) parts.get(i));
			// Every participant entry must carry a status naming a ParticipantStatus constant, or
			// valueOf throws.
			if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
				continue;
			
			part.resetRoundSongCount(this);
			
			try {
				// Writes the reset wrapper back by user name. The only exception, an unknown name,
				// is ignored.
				setParticipant(part);
			} catch (Exception e) { }
			
			// Nobody is notified unless the document holds lastActor. The player matching it, in
			// any case, is left out.
			if (svc != null && this.get("lastActor") != null && !getString("lastActor").equalsIgnoreCase(part.getUserName())) {
				BasicDBObject lookup = new BasicDBObject("userName", part.getUserName());
				// The notification uses the invitee's pretty name when one is present, or the user
				// name otherwise.
				part.put("notificationName", part.getUserName());
				if (part.get("inviteePrettyName") != null)
					part.put("notificationName", part.get("inviteePrettyName"));
				svc.setData("participant", part);
				svc.notify("music.game.nextround", lookup);
			}
			
		}		
		
		
	}
	
	private void setGameWinner(String highScoreUser) {
		// Records the winner and an action text, then a display name that falls back to the user
		// name.
		put("gameWinner", highScoreUser);
		updateLastGameAction("System", highScoreUser + " has won!");
		
		UserAccount u = UserAccount.getUser(highScoreUser);
		if (u != null && u.get("prettyName") != null)
			put("gameWinnerName", u.getString("prettyName"));
		else
			put("gameWinnerName", highScoreUser);
	}

	
	public int getSongsPerRound()
	{
		// Defaults to 1 when unset, while createGame stores 5.
		return getInt("songsPerRound", 1);
	}
	
	@SuppressWarnings("deprecation")
	public void handleExpiration()
	{
		// Requires actionExpires to be set, as it is for every game returned by getExpiredGames.
		Date expiredAt = (Date) get("actionExpires");
		logger.info("Verifying Expiration [" + expiredAt + "] now: " + new Date());
		if (new Date().after(expiredAt)) {
			
			final int gameRound = getRound();
			final GameType type = getType();
			
			// special "round play" option for group games
			if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP)) {
				
				// In group play, each joined player whose round still equals the game round is
				// moved on with a skip message, and then the round is bumped. For example, at game
				// round 2 with A at 3 and B at 2, B moves to 3 and the game goes to round 3.
				BasicDBList parts = getParticipantList();
				for (int i=0; i < parts.size(); i++)
				{
					DBObject part = (DBObject) parts.get(i);
					if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
						continue;
					
					int playerRound = 0;
					if (part.get("round") != null)
						playerRound = (Integer) part.get("round");
					
					if (playerRound == gameRound) {
						int newRound = gameRound + 1;
						part.put("round", newRound);
						updateLastGameAction("System", part.get("userName") + " failed to act, skipping turn!");
					}
						
				}
				
				this.bumpRound();
				
			} else {
			
				// look through the list and find who's turn it was
				BasicDBList parts = getParticipantList();
				// Outside group play isCurrentPlayer is true for at most one player. The backward
				// scan finds that player, and nextPlayer hands the turn on as if they had acted.
				for (int i=parts.size() - 1; i >= 0; i--)
				{
					
					DBObject part = (DBObject) parts.get(i);
					
					if (isCurrentPlayer((String) part.get("userName")))
					{
						updateLastGameAction("System", part.get("userName") + " failed to act, skipping turn!");
						nextPlayer((String) part.get("userName"));
						return;
					}
					
				}
				
			}
			
		}
	}

	
	/**
	 * In group games any joined player who has not yet moved past the game round may act.
	 * Otherwise only the first such joined player in list order may. For example, at round 1 with
	 * A at 2, B at 1 and C at 1, B is current and C is not. Unknown or non-joined names give
	 * false.
	 */
	public boolean isCurrentPlayer(String userName) {
		final GameType type = getType();
		final int gameRound = getRound();
		
		logger.info("Checking player [" + userName + "], round = " + gameRound);

		BasicDBList parts = getParticipantList();
		for (int i=0; i < parts.size(); i++)
		{
			
			DBObject part = (DBObject) parts.get(i);
			if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
				continue;
			
			int playerRound = 0;
			if (part.get("round") != null)
				playerRound = (Integer) part.get("round");
			
			if (userName.equalsIgnoreCase((String) part.get("userName")))
			{
				if (playerRound <= gameRound)
					return true;
				else
					return false;
			}
			else if (!(type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP))) {
				// an earlier player still has to act in this round, so it isn't this player's turn
				if (playerRound <= gameRound) {
					return false;
				}
			
			}
			
		}
		
		return false;
		
	}


	public boolean isBonusEnabled() {

		if ("true".equalsIgnoreCase(getString("bonusEnabled")))
			return true;
		return false;
	
	}

	public String getBonusMode()
	{
		String ret = getString("bonusMode");
		// Defaults to "percentage" when no mode is stored.
		if (ret == null)
			ret = "percentage";
		return ret;
	}
	
	public double getBonusValue()
	{
		if (get("bonusValue") == null)
			return .5;
		
		return getDouble("bonusValue");
	}


	public String getCreatedBy() {
		return this.getString("createdBy");
	}
	
	public Date getCreatedDate() {
		return (Date) this.get("createdDate");
	}
	
	public void setType(GameType type)
	{
		// Each call overwrites pointsToWin and maxRounds, so custom limits must be set after the
		// type. Solo games get no limit, group games get five rounds, head-to-head games get one
		// round, and the remaining types play to 10000 points.
		this.put("type", type.getType());
		
		if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_SOLO) || type.equals(GameType.NAME_THAT_TUNE_SONG_SOLO))
		{
			put("pointsToWin", 0);
			put("maxRounds", 0);
		}
		
		else if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP))
		{
			put("pointsToWin", 0);
			put("maxRounds", 5);
		}
		
		else if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD) || type.equals(GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD))
		{
			put("pointsToWin", 0);
			put("maxRounds", 1);
		}
		
		else {
		
			put("pointsToWin", 10000);
			put("maxRounds", 0);
			
		}
	}

	public String getName()
	{
		return getString("name");
	}
	
	public void setName(String n)
	{
		put("name", n);
	}

	public String getGenre()
	{
		return getString("genre");
	}
	
	public void setGenre(String n)
	{
		put("genre", n);
	}
	
	public int getPointsToWin()
	{
		return getInt("pointsToWin", 0);
	}

	public void setPointsToWin(int n)
	{
		put("pointsToWin", n);
	}
	
	public void setMaxRounds(int r)
	{
		put("maxRounds", r);
	}
	
	public int getMaxRounds()
	{
		return getInt("maxRounds", 0);
	}
	
	
	public String getTypeStr()
	{
		GameType type = getType();
		
		if (GameType.NAME_THAT_TUNE_SONG.equals(type))
			return "Select the Song";
		else if (GameType.NAME_THAT_TUNE_ARTIST.equals(type))
		return "Select the Artist";
		else if (GameType.NAME_THAT_TUNE_SONG_GROUP.equals(type))
			return "Select the Song (Round Play)";
		else if (GameType.NAME_THAT_TUNE_ARTIST_GROUP.equals(type))
		return "Select the Artist (Round Play)";
		else if (GameType.NAME_THAT_TUNE_SONG_SOLO.equals(type))
		return "Select the Song (Solo)";
		else if (GameType.NAME_THAT_TUNE_ARTIST_SOLO.equals(type))
		return "Select the Artist (Solo)";
		else if (GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD.equals(type))
			return "Select the Song (Head-to-Head)";
		else if (GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD.equals(type))
		return "Select the Artist (Head-to-Head)";
		
		return "Unknown";
	}
	
	public GameType getType()
	{
		// Throws if type is missing or unknown. The stored value round-trips because each
		// constant's string equals its name.
		return GameType.valueOf(this.getString("type"));
	}
	
	/**
	 * Each constant's string equals its own name, which lets getType rebuild the constant with
	 * valueOf.
	 */
	public enum GameType {
		
		  NAME_THAT_TUNE_SONG("NAME_THAT_TUNE_SONG"),
		  NAME_THAT_TUNE_ARTIST("NAME_THAT_TUNE_ARTIST"),
		  NAME_THAT_TUNE_SONG_GROUP("NAME_THAT_TUNE_SONG_GROUP"),
		  NAME_THAT_TUNE_ARTIST_GROUP("NAME_THAT_TUNE_ARTIST_GROUP"),
		  NAME_THAT_TUNE_SONG_SOLO("NAME_THAT_TUNE_SONG_SOLO"),
		  NAME_THAT_TUNE_ARTIST_SOLO("NAME_THAT_TUNE_ARTIST_SOLO"),
		  NAME_THAT_TUNE_SONG_HEAD2HEAD("NAME_THAT_TUNE_SONG_HEAD2HEAD"),
		  NAME_THAT_TUNE_ARTIST_HEAD2HEAD("NAME_THAT_TUNE_ARTIST_HEAD2HEAD");
		  
		  private String type;
		  
		  private GameType(String st) { this.type = st; }
		  public String getType() { return this.type; }
		  
		  public String toString() { return getType(); }
	}
	
	public void setStatus(GameStatus status)
	{
		this.put("status", status.getStatus());
	}
	
	public GameStatus getStatus()
	{
		return GameStatus.valueOf(this.getString("status"));
	}
	
	public void setStartDate(Date date)
	{
		// A non-null start date also starts the action clock. Passing null clears the start
		// without touching actionExpires.
		if (date != null)
			calculateActionExpirationTime();
		this.put("startDate", date);
	}
	
	public Date getStartDate()
	{
		return (Date) this.get("startDate");
	}
	
	public boolean isStarted()
	{
		return (this.get("startDate") != null);
	}

	public void setEndDate(Date date)
	{
		this.put("endDate", date);
	}
	
	public Date getEndDate()
	{
		return (Date) this.get("endDate");
	}
	
	public boolean isEnded()
	{
		return (this.get("endDate") != null);
	}
	
	public int getAnswerCount()
	{
		// Defaults to 5 answers when unset.
		return this.getInt("answerCount", 5);
	}
		
	@SuppressWarnings("deprecation")
	public void nextPlayer(String userName) {

		BasicDBList list = getParticipantList();
		if (list.size() == 0)
			return;

		String nextPlayerUN = null;
		boolean next = false;
		
		int gameRound = getRound();
		int totalActives = 0;
		
		BasicDBList parts = getParticipantList();
		// The loop ends as soon as a next player is found, so later participants are not examined.
		for (int i=0; nextPlayerUN == null && i < parts.size(); i++)
		{
			DBObject part = (DBObject) parts.get(i);
			if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
				continue;
			
			totalActives++;
			
			if (next)
				nextPlayerUN = (String) part.get("userName");
			
			if (userName.equalsIgnoreCase((String) part.get("userName")))
			{
				
				int playerRound = 0;
				if (part.get("round") != null)
					playerRound = (Integer) part.get("round");
				
				if (playerRound == gameRound) {
					int newRound = gameRound + 1;
					part.put("round", newRound);
					logger.info("\t -> Updating [" + userName + "] round to: " + newRound);
					next = true;
					if (i + 1 > parts.size())
						i = 0;
				}
			}
				
		}
		
		
		// count how many in this round still (for group sessions)
		final GameType type = getType();
		
		if (type.equals(GameType.NAME_THAT_TUNE_ARTIST_GROUP) || type.equals(GameType.NAME_THAT_TUNE_SONG_GROUP)) {
			
			// Compares each joined player with the game round read before any bump. Zero players
			// left means everyone has acted.
			int leftInRound = 0;
			for (int i=0; i < parts.size(); i++)
			{
				
				DBObject part = (DBObject) parts.get(i);
				if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
					continue;
				
				int playerRound = 0;
				if (part.get("round") != null)
					playerRound = (Integer) part.get("round");
				
				if (playerRound == gameRound)
					leftInRound++;
			}
			
			// A lone joined player never triggers the bump here. After a bump from 0 to 1 the
			// message reads "Round #2".
			if (leftInRound == 0 && totalActives > 1) {
				bumpRound();
				logger.info("All players completed round -- next round!");
				updateLastGameAction("System", "Round #" + (getRound() + 1) + " has started");
			}
			
		} else {
			
			// With one joined player in a head-to-head game, that player's round has already
			// advanced, and the game waits without a bump or expiry reset.
			if (totalActives == 1 && (type.equals(GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD) || type.equals(GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD))) {
				logger.info("Single active player -- waiting for another player to join");
				return;
			}
			
			if (nextPlayerUN == null)
			{
				bumpRound();
				logger.info("All players completed round -- next round!");
				updateLastGameAction("System", "Round #" + (getRound() + 1) + " has started");
				// round up to the top
				nextPlayerUN = (String) ((DBObject) parts.get(0)).get("userName");
			}
	
			// Only these three types restart the action clock on a turn change.
			if (type.equals(GameType.NAME_THAT_TUNE_ARTIST) || (type.equals(GameType.NAME_THAT_TUNE_SONG)) || type.equals(GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD))
				calculateActionExpirationTime();
			
			logger.info("Next Player ... is : " + nextPlayerUN);
			updateLastGameAction("System", "Now up..." + nextPlayerUN);
		
		}
		
	}
	
	public void updateLastGameAction(String actor, String action)
	{
		// Each call replaces the previous timestamp, actor and text, so only the latest action is
		// kept. In nextPlayer, "Now up..." overwrites the round message.
		this.put("lastGameAction", new Date());
		this.put("lastGameActor", actor);
		this.put("lastGameActionText", action);
	}

	public List<String> getSongListSummary()
	{
		// Returns the distinct songIds in history order and skips entries that have none.
		List<String> ret = new ArrayList<String>();
		
		BasicDBList history = getHistoryList();
		for (int i=0; i < history.size(); i++) {
			DBObject o = (DBObject) history.get(i);
			if (o.get("songId") != null && !ret.contains(o.get("songId")))
				ret.add((String) o.get("songId"));
		}
		
		return ret;
	}
	
	public void addSongHistory(String actor,String songName, String songId, int score)
	{
		BasicDBList history = getHistoryList();
		
		// Entries use "a" for the actor and "t" for the time. Song details are added on a
		// best-effort basis.
		DBObject thisHist = new BasicDBObject("a", actor)
							.append("songName", songName)
							.append("songId", songId)
							.append("score", score)
							.append("t", new Date());
		
		try {
			Song song = Song.getSongById(songId);
			thisHist.put("artist", song.getString("artist"));
			thisHist.put("amazonId", song.getAmazonId());
			thisHist.put("itunesPrev", song.getITunesPreviewURL());
		
			// A preview URL built from getLastFMId is stored only when neither of the other two
			// song ids is present.
			if (song.getITunesPreviewURL() == null && song.getAmazonId() == null)
				thisHist.put("lastFmPreviewUrl", "http://play.last.fm/preview/" + song.getLastFMId());
		
		} catch (Exception e) { }
		
		history.add(thisHist);
		setHistoryList(history);
	}
	
	public void addScore(Participant part, int scoreToAdd)
	{
		part.addScore(scoreToAdd);
		// The action text reads the score after it has been added.
		updateLastGameAction("System", part.getUserName() + " now has " + part.getScore() + " points");
	}
	
	@SuppressWarnings("deprecation")
	public void finishGame()
	{
		// gameFinishDate is the field that archiveGames filters on later.
		setStatus(GameStatus.Complete);
		
		put("gameFinishDate", new Date());
		
		final GameType type = getType();
		
		// Solo games end with no notifications.
		if (type.equals(GameType.NAME_THAT_TUNE_SONG_SOLO) || type.equals(GameType.NAME_THAT_TUNE_ARTIST_SOLO))
			return;
		
		BasicDBList parts = getParticipantList();
		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("game", this);
		
		for (int i=0; i < parts.size(); i++)
		{
			Participant part = new Participant((DBObject) parts.get(i));
			if (!Participant.ParticipantStatus.valueOf((String) part.get("status")).equals(Participant.ParticipantStatus.Joined))
				continue;

			// The winner is not notified. With no winner stored, equalsIgnoreCase(null) is false,
			// so every joined player is notified.
			if (part.getUserName().equalsIgnoreCase(getString("gameWinner")))
				continue;
			
			BasicDBObject lookup = new BasicDBObject("userName", part.getUserName());
			part.put("notificationName", part.getUserName());
			if (part.get("inviteePrettyName") != null)
				part.put("notificationName", part.get("inviteePrettyName"));
			
			svc.setData("participant", part);
			svc.notify("music.game.finished", lookup);

		}		

	}
	
	public Participant addParticipant(String userName)
	{
		Participant newGuy = new Participant(userName);
		addParticipant(newGuy);
		return newGuy;
	}
	
	public void addParticipant(Participant newGuy)
	{
		// Duplicate names are not checked. Because getParticipantIdx returns the first match, a
		// later duplicate can never be read or updated by name.
		BasicDBList list = getParticipantList();
		list.add(newGuy);
		// The put after add still reaches the list, because the list holds this same object.
		// songsPerRound defaults to 1 here.
		newGuy.put("songsLeftInRound", getInt("songsPerRound", 1));
		this.setParticipantList(list);
	}
	
	public Participant getParticipant(String userName) throws Exception
	{
		int partIdx = getParticipantIdx(userName);
		if (partIdx == -1)
			throw new Exception("Unknown Game Participant");
		
		return getParticipantByIdx(partIdx);
	}

	public void updateParticipantUserName(Participant part, String newUserName) throws Exception
	{
		// The index is looked up by the old name before the rename is applied.
		int partIdx = getParticipantIdx(part.getUserName());
		if (partIdx == -1)
			throw new Exception("Unknown Game Participant");
	
		part.put("userName", newUserName);
		setParticipantByIdx(partIdx, part);
	}
	
	public void setParticipant(Participant part) throws Exception
	{
		int partIdx = getParticipantIdx(part.getUserName());
		if (partIdx == -1)
			throw new Exception("Unknown Game Participant");

		setParticipantByIdx(partIdx, part);
	}

	public Participant getParticipantByIdx(int idx) throws Exception
	{
		BasicDBList list = getParticipantList();
		// Only the upper bound is checked here. Callers pass indexes from getParticipantIdx after
		// it has ruled out -1.
		if (idx >= list.size())
			throw new Exception("Invalid Game Participant");
		
			return new Participant((DBObject) list.get(idx));
	}

	public Participant.ParticipantStatus getParticipantStatus(String userName) throws Exception
	{
		Participant part = getParticipant(userName);
		return part.getStatus();
	}
	
	public boolean hasParticipant(String userName)
	{
		int partIdx = getParticipantIdx(userName);
		if (partIdx >= 0)
			return true;
		
		return false;
	}
	
	private void setParticipantByIdx(int idx, Participant part) throws Exception
	{
		BasicDBList list = getParticipantList();
		if (idx >= list.size())
			throw new Exception("Invalid Game Participant");

		list.set(idx, part);
		setParticipantList(list);		
	}
	
	/**
	 * The match is case-insensitive and the first one wins. Returns -1 when no entry matches.
	 */
	private int getParticipantIdx(String userName)
	{
		BasicDBList list = getParticipantList();
		for (int i=0; i < list.size(); i++)
		{
			DBObject obj = (DBObject) list.get(i);
			if (userName.equalsIgnoreCase((String) obj.get("userName")))
				return i;
				
		}

		return -1;
	}
	
	public BasicDBList getParticipantList()
	{
		return this.getList("participantList");
	}
	
	public void setParticipantList(BasicDBList list)
	{
		this.setList("participantList", list);
	}

	public BasicDBList getRoundList()
	{
		return this.getList("roundList");
	}
	
	public void setRoundList(BasicDBList list)
	{
		this.setList("roundList", list);
	}

	public BasicDBList getHistoryList()
	{
		return this.getList("historyList");
	}
	
	public void setHistoryList(BasicDBList list)
	{
		this.setList("historyList", list);
	}
	
	public static Game getGameById(String id) throws Exception
	{
		// new ObjectId throws for a string that is not a valid id. A well-formed id with no
		// document throws "Unknown game".
		DBObject gameObj = getGameCollection().findOne(new BasicDBObject("_id", new ObjectId(id)));
		if (gameObj == null)
			throw new Exception("Unknown game");
		
		return new Game(gameObj);
	}
	
	public static DBCollection getGameCollection()
	{
		// A throwaway instance is created only to get the collection.
		Game game = new Game();
		return game.getCollection();
	}
	
	public static List<Game> getExpiredGames()
	{
DBCollection collection = Game.getGameCollection();
		
		List<Game> ret = new Vector<Game>();
		BasicDBObject gameQuery = new BasicDBObject();
		// Matches every game whose action time has passed, whatever its status.
		gameQuery.put("actionExpires", new BasicDBObject("$lt", new Date()));		

		DBCursor cur = collection.find(gameQuery);
        while (cur.hasNext())
        {
			Game game = new Game(cur.next());
			ret.add(game);
        }
	
        return ret;
	}

	public static List<Game> getGames(GameStatus status, Date cutoff, String userName)
	{
		List<Game> ret = new Vector<Game>();

		DBCollection collection = Game.getGameCollection();

		BasicDBObject gameQuery = new BasicDBObject();
		if (status != null)
			gameQuery.put("status", status.getStatus());
		if (cutoff != null)
			gameQuery.put("createdDate", new BasicDBObject("$gt", cutoff));
		
		BasicDBObject partListQuery = new BasicDBObject();
		// This match is exact-case, unlike getParticipantIdx.
		partListQuery.put("userName", userName);
		partListQuery.put("status", new BasicDBObject("$ne", "Resigned"));
		// $elemMatch requires one single participant entry to have both this user name and a
		// status other than "Resigned". Otherwise the two conditions could be met by different
		// entries.
		gameQuery.put("participantList", new BasicDBObject("$elemMatch", partListQuery));
		
		logger.info("Query: " + gameQuery);
		
		// Results come newest first, which the createdDate index supports.
		DBCursor cur = collection.find(gameQuery).sort(new BasicDBObject("createdDate", -1));
        while (cur.hasNext())
        {
			Game game = new Game(cur.next());
			
			ret.add(game);
        }
	
        return ret;
	}
	
	/**
	 * Each constant's string equals its name, so getStatus can rebuild it with valueOf.
	 */
	public static enum GameStatus {
		
		  Pending("Pending"),
		  InProgress("InProgress"),
		  Abandoned("Abandoned"),
		  Complete("Complete"),
		  Archived("Archived");
		  
		  private String status;
		  
		  private GameStatus(String st) { this.status = st; }
		  public String getStatus() { return this.status; }
		  
		  public String toString() { return getStatus(); }
	}


}
