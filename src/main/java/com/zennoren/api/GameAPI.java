/*
 * Serves the game endpoints: a health check, song protests and counts, genre listing, sample
 * rounds, fetching games, rounds and questions, starting a game, and scoring answers. Most game
 * calls load a Game by gameId and refuse callers who are not participants. Answering and fetching
 * questions also require the caller to be the current player. answerRoundQuestion and answer
 * differ only in where they find the correct option: one uses a round's question list, the other a
 * stored Question. Both hand off to validateAnswer, which updates the participant, score, song
 * history and turn, then saves the game. Every response is written straight to the Netty channel
 * through APIResponse.
 */
package com.zennoren.api;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.zennoren.data.Game;
import com.zennoren.data.Genre;
import com.zennoren.data.Participant;
import com.zennoren.data.Question;
import com.zennoren.data.Round;
import com.zennoren.data.Song;
import com.untzuntz.ustack.data.MongoDB;
import com.untzuntz.ustack.data.NotificationTemplate;
import com.untzuntz.ustack.data.UniqueReference;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.main.UNotificationSvc;
import com.untzuntz.ustackserverapi.APIResponse;
import com.untzuntz.ustackserverapi.CallParameters;
import com.untzuntz.ustackserverapi.MethodDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class GameAPI
{

	/** Logging **/
	static Logger logger = Logger.getLogger(GameAPI.class);

	public void status(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams)
	{
		// forceResult=success answers at once, without touching the database.
		if ("success".equalsIgnoreCase(callParams.getParameter("forceResult")))
		{
			APIResponse.httpOk(channel, "SUCCESS:1", "text/plain");
			return;
		}
		
		long start = System.currentTimeMillis();
		// Counting the music.test collection only times a database round trip; the count itself is
		// discarded.
		MongoDB.getMongo().getDB("music").getCollection("test").count();
		long timing = System.currentTimeMillis() - start;
		
		StringBuilder str = new StringBuilder();
		String contentType = "text/plain";

		// type=pingdom gets an XML body with the elapsed milliseconds; anything else gets plain
		// text. For example, a 12 ms count yields "SUCCESS:12".
		if ("pingdom".equals(callParams.getParameter("type")))
		{
			contentType = "text/xml";
			str.append("<pingdom_http_custom_check>");
			str.append("<status>OK</status>");
			str.append("<response_time>").append(timing).append("</response_time>");
			str.append("</pingdom_http_custom_check>\r\n");
		}
		else
		{
			str.append("SUCCESS:" + timing);
		}

		APIResponse.httpOk(channel, str.toString(), contentType);
	}

	public void songProtest(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		String songId = callParams.getParameter("songId");
		String reason = callParams.getParameter("reason");

		// The protest is stored on the song with the reason and the caller's name.
		Song song = Song.getSongById(songId);
		song.registerProtest(reason, callParams.getUserName());

		APIResponse.httpOk(channel, APIResponse.success());
	}

	/**
	 * Lists every answer option across all rounds of a game and flags title/artist pairs that
	 * appeared earlier in the game.
	 */
	public void roundCompare(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));

		BasicDBList roundList = game.getRoundList();
		List<Round> rounds = new ArrayList<Round>();
		for (int i = 0; i < roundList.size(); i++)
		{
			DBObject obj = (DBObject) roundList.get(i);
			Round r = Round.getById((String) obj.get("roundId"));
			rounds.add(r);
		}

		BasicDBList summary = new BasicDBList();
		BasicDBList repeats = new BasicDBList();

		// Used as a set of keys already seen; the value "t" is only a marker.
		Hashtable<String, String> has = new Hashtable<String, String>();
		for (int i = 0; i < rounds.size(); i++)
		{
			BasicDBList questions = (BasicDBList) rounds.get(i).get("questions");
			for (int j = 0; j < questions.size(); j++)
			{
				DBObject q = (DBObject) questions.get(j);
				BasicDBList answers = (BasicDBList) q.get("answers");

				for (int k = 0; k < answers.size(); k++)
				{
					DBObject a = (DBObject) answers.get(k);
					String key = a.get("title") + "-" + a.get("artist");
					// Labels are 1-based. For example, the third answer of the second question in
					// round one reads "r1q2a3 => Title-Artist".
					String sum = "r" + (i + 1) + "q" + (j + 1) + "a" + (k + 1) + " => " + key;
					// The first occurrence of a key is not a repeat. Only later occurrences go to
					// repeats, while every option goes to summary.
					if (has.get(key) == null)
						has.put(key, "t");
					else
						repeats.add(sum);

					summary.add(sum);
				}
			}
		}

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("repeats", repeats).append("summary", summary)));
	}

	public void songCounts(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		APIResponse.httpOk(channel, APIResponse.success(Song.getSongCountForAllGenres()));
	}

	public void genreList(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{

		// Only visible genres are listed, and only their names are returned.
		List<Genre> genres = Genre.getVisible();
		BasicDBList genreList = new BasicDBList();
		for (Genre g : genres)
			genreList.add(g.getName());

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("genreList", genreList)));
		return;

	}

	public void getRound(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{

		Game game = Game.getGameById(callParams.getParameter("gameId"));

		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		// roundNum is parsed with Integer.valueOf, so a non-numeric value throws out of the
		// handler.
		int roundNum = Integer.valueOf(callParams.getParameter("roundNum"));

		Round round = game.getRound(roundNum);
		// Round.loadPreviews is applied before the round is serialized into the response.
		Round.loadPreviews(round);

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("round", round)));
	}

	public void sampleRound(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		try
		{
			// An unknown genre is raised as an Exception, so it takes the same error path as a
			// failure to generate the round.
			Genre g = Genre.getGenreByName(callParams.getParameter("genre"));
			if (g == null)
				throw new Exception("Unknown Genre");

			Round r = Round.generateRoundByGenre(callParams.getParameter("genre"), null);
			Round.loadPreviews(r);
			APIResponse.httpOk(channel, APIResponse.success(r));
		}
		catch (Exception e)
		{
			// Any failure is logged, and its message becomes the error text sent to the client.
			logger.error("Failed to properly generate the round: ", e);
			APIResponse.httpError(channel, APIResponse.error(e.getMessage()));
		}
	}

	public void getGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));

		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("game", game)));
	}
	
	public void startGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));

		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		// Only the creator may start the game, compared case-insensitively.
		if (!callParams.getUserName().equalsIgnoreCase(game.getCreatedBy()))
		{
			APIResponse.httpError(channel, APIResponse.error("Requested game not started by user, only creator can start the game : " + callParams.getUserName()));
			return;
		}

		// The four group and head-to-head types need at least two participants. Every other type,
		// such as the solo types, can start with one.
		if (game.getParticipantList().size() < 2 && (
				game.getType().equals(Game.GameType.NAME_THAT_TUNE_ARTIST_GROUP) ||
				game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG_GROUP) ||
				game.getType().equals(Game.GameType.NAME_THAT_TUNE_ARTIST_HEAD2HEAD) ||
				game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD)
			))
		{
			APIResponse.httpError(channel, APIResponse.error("Cannot start group/head2head game with single participant."));
			return;
		}
		
		// The game is marked in progress, stamped and saved before any invitations go out, so the
		// saved state does not depend on notification delivery.
		game.setStatus(Game.GameStatus.InProgress);
		game.setStartDate(new Date());
		game.updateLastGameAction(callParams.getUserName(), "Game Started");
		game.save(callParams.getUserName());

		/*
		 * Send invite notifications to the participants after the first one
		 */
		BasicDBList parts = game.getParticipantList();
		for (int i = 1; i < parts.size(); i++)
		{
			DBObject p = (DBObject) parts.get(i);
			// A participant with refId was invited by reference. Only references whose type is
			// email get the new-user template mailed to their emailAddress; any other reference
			// type gets nothing.
			if (p.get("refId") != null)
			{
				UniqueReference ref = UniqueReference.getByUID((String) p.get("refId"));
				if (ref != null && "email".equalsIgnoreCase(ref.getString("type")))
				{
					UNotificationSvc svc = new UNotificationSvc();
					svc.setData("game", game);
					svc.setData("invite", ref);
					
					BasicDBObject dest = new BasicDBObject();
					dest.put("destinationName", ref.getString("emailAddress"));
					dest.put("destination", ref.getString("emailAddress"));
					NotificationTemplate template = NotificationTemplate.getNotificationTemplate("music.game.invite.newuser");
					svc.sendEmail(null, template, dest);
				}
			}
			else
			{
				// A participant without refId is treated as an existing account and notified by
				// userName through the existing-user template.
				UserAccount inviteeAccount = UserAccount.getUser((String) p.get("userName"));
				UNotificationSvc svc = new UNotificationSvc();
				svc.setData("user", inviteeAccount);
				svc.setData("game", game);
				svc.notify("music.game.invite.existinguser", new BasicDBObject("userName", inviteeAccount.getUserName()));
			}
		}

		APIResponse.httpOk(channel, APIResponse.success(""));
	}

	public void answerRoundQuestion(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));
		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		if (!game.isCurrentPlayer(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not the current player, cannot skip turn : " + callParams.getUserName()));
			return;
		}

		// Both values index directly into the game's rounds and the round's question list; a value
		// that is out of range throws.
		int roundNum = Integer.valueOf(callParams.getParameter("roundNum"));
		int questionIdx = Integer.valueOf(callParams.getParameter("questionIdx"));

		Round round = game.getRound(roundNum);
		BasicDBList questions = round.getQuestions();
		DBObject q = (DBObject) questions.get(questionIdx);
		BasicDBList answers = (BasicDBList) q.get("answers");

		// The stored index picks which option in answers is correct.
		int correctAnswer = (Integer) q.get("answerIdx");

		boolean bonusMode = "bonus".equalsIgnoreCase(callParams.getParameter("mode"));

		DBObject correctOption = (DBObject) answers.get(correctAnswer);
		// longForm is true because round answer options are keyed "title" and "artist".
		String correctAnswerStr = (String) correctOption.get(getAnswerType(game, bonusMode, true));
		String correctSongId = (String) correctOption.get("songId");

		// validateAnswer reads userAnswer, points, mode and bonusAnswer from the parameters
		// itself.
		validateAnswer(callParams, game, correctAnswer, correctAnswerStr, correctSongId);
		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("game", game)));
	}

	public void answer(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));
		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		if (!game.isCurrentPlayer(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not the current player, cannot skip turn : " + callParams.getUserName()));
			return;
		}

		Question q = Question.getQuestionById(callParams.getParameter("questionId"));
		if (q == null)
		{
			APIResponse.httpError(channel, APIResponse.error("Invalid question : " + callParams.getUserName()));
			return;
		}

		// The stored index selects the correct entry from the question's answer options.
		int correctAnswer = q.getInt("answerIdx");
		boolean bonusMode = "bonus".equalsIgnoreCase(callParams.getParameter("mode"));

		DBObject correctOption = (DBObject) q.getAnswerOptions().get(correctAnswer);
		// longForm is false because stored Question options use the short keys "t" and "a".
		String correctAnswerStr = (String) correctOption.get(getAnswerType(game, bonusMode, false));
		String correctSongId = (String) correctOption.get("songId");

		validateAnswer(callParams, game, correctAnswer, correctAnswerStr, correctSongId);
		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("game", game)));
	}

	/**
	 * Picks which field of an answer option holds the text credited to the player. Song-title
	 * games use the title and artist games use the artist, and bonus mode swaps the two. For
	 * example, NAME_THAT_TUNE_SONG_SOLO in bonus mode gives "a", which becomes "artist" when
	 * longForm is set.
	 */
	private String getAnswerType(Game game, boolean bonusMode, boolean longForm)
	{
		String answerType = null;

		// Any type other than these four song-title types is treated as an artist game.
		if (game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG) || game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG_GROUP) || game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG_SOLO) || game.getType().equals(Game.GameType.NAME_THAT_TUNE_SONG_HEAD2HEAD))
		{
			answerType = "t";
			if (bonusMode)
				answerType = "a";
		}
		else
		{
			answerType = "a";
			if (bonusMode)
				answerType = "t";
		}

		if (longForm)
		{
			if ("a".equalsIgnoreCase(answerType))
				answerType = "artist";
			else if ("t".equalsIgnoreCase(answerType))
				answerType = "title";
		}
		return answerType;
	}
	
	private void validateAnswer(CallParameters callParams, Game game, int correctAnswer, String correctAnswerStr, String songId) throws Exception
	{
		// userAnswer and points are required integers; a missing or non-numeric value throws
		// before the game is changed.
		int answerIdx = Integer.valueOf(callParams.getParameter("userAnswer"));
		int points = Integer.valueOf(callParams.getParameter("points"));
		boolean bonusMode = "bonus".equalsIgnoreCase(callParams.getParameter("mode"));

		// In bonus mode the caller's correctAnswer is replaced by the bonusAnswer parameter.
		if (bonusMode)
			correctAnswer = Integer.valueOf(callParams.getParameter("bonusAnswer"));

		game.put("lastActor", callParams.getUserName());

		Participant part = game.getParticipant(callParams.getUserName());
		// A song is used up unless the answer was correct, bonus is enabled and this is not the
		// bonus answer. In that one case the same song carries on to its bonus question. For
		// example, a correct regular answer with bonus enabled uses no song and keeps the turn.
		if (answerIdx != correctAnswer || !game.isBonusEnabled() || bonusMode) // bonus questions still
			part.answeredQuestion();												// use song
		
		// -1 marks a timeout. Outside bonus mode, a timeout is recorded as a 0-point history entry
		// and counts as incorrect.
		if (answerIdx == -1)
		{
			if (bonusMode)
			{
				game.updateLastGameAction(callParams.getUserName(), "Didn't answer the bonus question - " + part.getSongsLeftInRound() + " left in round");
			}
			else
			{
				game.updateLastGameAction(callParams.getUserName(), "Answered Incorrectly (Ran out of time) - " + part.getSongsLeftInRound() + " left in round");
				game.addSongHistory(callParams.getUserName(), correctAnswerStr, songId, 0);
				part.incorrectAnswer();
			}
		}
		else if (answerIdx == correctAnswer)
		{
			// A correct bonus answer adds to the score but writes no song history.
			if (bonusMode)
			{
				game.updateLastGameAction(callParams.getUserName(), "Bonus Answered Correct - " + points + " points - " + part.getSongsLeftInRound() + " left in round");
			}
			else
			{
				game.updateLastGameAction(callParams.getUserName(), "Answered Correct - " + points + " points (" + correctAnswerStr + ") - " + part.getSongsLeftInRound() + " left in round");
				game.addSongHistory(callParams.getUserName(), correctAnswerStr, songId, points);
	
			}
			// Points are added for both regular and bonus correct answers, using the
			// client-supplied points value.
			game.addScore(part, points);
		}
		else
		{
			// A wrong bonus answer is logged but does not count toward incorrect answers.
			if (bonusMode)
			{
				game.updateLastGameAction(callParams.getUserName(), "Bonus Answered Incorrectly - " + part.getSongsLeftInRound() + " left in round");
			}
			else
			{
				game.updateLastGameAction(callParams.getUserName(), "Answered Incorrectly (" + correctAnswerStr + ") - " + part.getSongsLeftInRound() + " left in round");
				game.addSongHistory(callParams.getUserName(), correctAnswerStr, songId, 0);
				part.incorrectAnswer();
			}
		}

		// The modified participant is written back into the game before the game is saved.
		game.setParticipant(part);

		// Solo games end on the third incorrect answer (count above 2). The game is saved and the
		// method returns without passing the turn.
		if ((Game.GameType.NAME_THAT_TUNE_ARTIST_SOLO.equals(game.getType()) || Game.GameType.NAME_THAT_TUNE_SONG_SOLO.equals(game.getType())) && part.getIncorrectAnswers() > 2)
		{
			game.updateLastGameAction(callParams.getUserName(), "Answered wrong three times - you're out!");
			game.finishGame();
			game.save(callParams.getUserName());
			return;
		}

		// The turn passes only when a song was used up by the same condition as above and the
		// player has no songs left in the round.
		if ((answerIdx != correctAnswer || !game.isBonusEnabled() || bonusMode) && part.getSongsLeftInRound() <= 0)
			game.nextPlayer(callParams.getUserName());

		game.save(callParams.getUserName());
	}
	
	public void getQuestion(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		Game game = Game.getGameById(callParams.getParameter("gameId"));
		if (!game.hasParticipant(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not part of the requested game : " + callParams.getUserName()));
			return;
		}

		if (!game.isCurrentPlayer(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("User not the current player, cannot skip turn : " + callParams.getUserName()));
			return;
		}

		Question q = null;
		// Without a questionId, a new question is generated for the game's genre and answer count.
		// It is saved so that a later answer call can find it by id.
		if (callParams.getParameter("questionId") == null)
		{
			String genre = game.getGenre();
			q = Question.generateQuestion(genre, game.getAnswerCount());
			q.save(callParams.getUserName());
		}
		else
		{
			q = Question.getQuestionById(callParams.getParameter("questionId"));
		}

		// The question's song is loaded by its songId and returned with it.
		Song song = Song.getSongById(q.getString("songId"));
		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("question", q).append("song", song)));
	}


}
