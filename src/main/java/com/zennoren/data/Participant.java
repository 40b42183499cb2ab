/*
 * Holds one player's state inside a game as a plain embedded document with no collection of its
 * own. That state is the status, score, round, answers left in the current round, wrong-answer
 * count and a rotating list of genres. The constructor for a new player fills in defaults and
 * copies the genre list from the player's user account when one exists.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UserAccount;

import java.util.Date;

public class Participant extends BasicDBObject {

	private static final long serialVersionUID = 1L;
	

	public Participant(String userName) {

		put("userName", userName);
		put("added", new Date());
		
		// A null game sets one song left in the round, while a real Game sets its songs-per-round
		// instead.
		resetRoundSongCount(null); // reset default
		
		setStatus(ParticipantStatus.Invited);

		setScore(0);
		put("round", 0);
		
		UserAccount user = UserAccount.getUser(userName);
		// Unknown users get no genre list, and nextGenre then returns "Unknown".
		if (user != null) 
			setGenreList((BasicDBList) user.get("genreList"));
		
		setNextGenreIdx(0);
	}

	public Participant(DBObject obj) {
		putAll(obj);
	}
	
	public int getSongsLeftInRound() {
		return getInt("songsLeftInRound", 1);
	}
	
	public void resetRoundSongCount(Game g) {
		if (g == null)
			put("songsLeftInRound", 1);
		else
			put("songsLeftInRound", g.getSongsPerRound());
	}
	
	public int getIncorrectAnswers() {
		return getInt("incorrectAnswers", 0);
	}

	public void incorrectAnswer() {
		put("incorrectAnswers", getIncorrectAnswers() + 1);
	}
	
	public void answeredQuestion() {
		put("songsLeftInRound", getInt("songsLeftInRound", 1) - 1);
	}
	
	public void setInviteUid(String uid) {
		put("inviteUid", uid);
	}
    
	public String getUserName() {
    	return getString("userName");
    }
	
	public void setInvitedBy(String user) {
		put("invitedBy", user);
	}
	
	public int getScore() {
		return getInt("score");
	}
	
	protected void setScore(int score) {
		put("score", score);
	}
	
	public void markJoined() {
		put("joined", new Date());
		setStatus(ParticipantStatus.Joined);
	}
	
	public enum ParticipantStatus {
		Invited("Invited"), Joined("Joined"), Resigned("Resigned");

        private String status;

        ParticipantStatus(String st) {
            status = st;
        }
    
		public String getStatus() {
			return status;
		}
		
		public String toString() { return getStatus(); }
    }
	
	public void setStatus(ParticipantStatus status) {
		put("status", status.getStatus());
	}
	
	public ParticipantStatus getStatus() {
		// The status strings equal the constant names, so valueOf maps them back. A missing or
		// unrecognised status makes valueOf throw.
		return ParticipantStatus.valueOf(getString("status"));
	}

	protected void addScore(int score) {
		int currentScore = getInt("score");
		currentScore += score;
		put("score", currentScore);
	}
	
	public void setNextGenreIdx(int gen) {
		put("nextGenreIdx", gen);
	}
	
	public int getNextGenreIdx() {
		return getInt("nextGenreIdx", 0);
	}
	
	/**
	 * Works round-robin over the genre list: with three genres and index 2, it returns the third
	 * genre and wraps the index to 0. An empty list returns "Unknown" and leaves the index
	 * unchanged.
	 */
	public String nextGenre() {
		
    	int nextGenre = getNextGenreIdx();
    	BasicDBList list = getGenreList();
    	
    	if (list.size() == 0)
    		return "Unknown";
    	
    	String ret = (String) list.get(nextGenre);

    	nextGenre ++;
    	if (nextGenre >= list.size())
    		nextGenre = 0;
    	
    	setNextGenreIdx(nextGenre);
    	
    	return ret;
	}
	
	public BasicDBList getGenreList() {
		BasicDBList ret = (BasicDBList) get("genreList");
		// The empty fallback list is not stored on the document.
		if (ret == null)
			ret = new BasicDBList();
		return ret;
	}
	
	public void setGenreList(BasicDBList list) {
		put("genreList", list);
	}
	
	
}
