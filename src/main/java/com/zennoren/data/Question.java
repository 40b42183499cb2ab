/*
 * Builds a multiple-choice question for one genre. A random song is the correct answer, and other
 * random songs from the same genre fill the remaining options. The options list holds title/artist
 * pairs with the correct one at answerIdx. The question is returned unsaved and can be reloaded
 * later by id.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;

import java.util.Random;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Questions are generated and then used to publish specific
 * answer options to clients
 */
public class Question extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(Question.class);
	
	public String getCollectionName() { return "questions"; }

	/**
	 * Kept private so that empty questions are created only inside this class.
	 */
	private Question() {
		
	}

	public Question(DBObject obj) {
		putAll(obj);
	}

	public String getQuestionId() {
        return get("_id") + "";
    }

	/**
	 * Generate a question to be asked to the user
	 */
	public static Question generateQuestion(String genre, int selectCount) throws Exception {
	
		Question q = new Question();
		
		// Seeded with the current time, so two calls in the same millisecond draw the same
		// sequence of numbers.
		Random rando = new Random(System.currentTimeMillis());
		
		Song randoSong = Song.getRandomSongFromGenre(genre, 100, rando, null);
		if (randoSong == null) {
			logger.error("Unable to get song from genre : " + genre);
			throw new Exception("Unable to get song from genre : " + genre);
		}
		
		q.setSong(randoSong);
		
		q.put("aTitle", randoSong.getString("title"));
		q.put("aArtist", randoSong.getString("artist"));
		q.setQuestionGroup(randoSong.getString("genre"));
		
		// The correct answer's position is drawn from 0 to selectCount - 1. selectCount must be
		// positive, or nextInt throws.
		int answerPos = rando.nextInt(selectCount);
		q.put("answerIdx", answerPos);
		
		int attempt = 10;
		BasicDBList answerOpts = q.getAnswerOptions();
		// Up to 10 attempts fetch wrong options. With selectCount 4 and answerPos 2, two wrong
		// options fill slots 0 and 1, the right one takes slot 2, and one more wrong option takes
		// slot 3.
		while (answerOpts.size() < selectCount && attempt > 0) {
			
			if (answerOpts.size() == answerPos) {
				DBObject opt = new BasicDBObject();
				opt.put("t", randoSong.getString("title"));
				opt.put("a", randoSong.getString("artist"));
				answerOpts.add(opt);
				continue; // placing the right answer does not use up an attempt
			} else {

				Song answerSong = Song.getRandomSongFromGenre(genre, 100, rando, null);

				// A wrong option is rejected, still costing an attempt, when no song comes back or
				// when its title matches the correct title, ignoring case.
				if (answerSong != null && !randoSong.getString("title").equalsIgnoreCase(answerSong.getString("title"))) {					
					DBObject opt = new BasicDBObject();
					opt.put("t", answerSong.getString("title"));
					opt.put("a", answerSong.getString("artist"));
					answerOpts.add(opt);
				}
				
			}
			
			attempt --;
		}
		if (answerOpts.size() <= answerPos) { // attempts ran out before the right answer's place: it goes last
			q.put("answerIdx", answerOpts.size());
			answerOpts.add(new BasicDBObject("t", randoSong.getString("title")).append("a", randoSong.getString("artist")));
		}
		q.setAnswerOptions(answerOpts);
		q.put("ansGenMethod", "r"); // random generation
		
		return q;
	}
	
    public static Question getQuestionById(String id) throws Exception {

        DBObject qObj = getQuestionCollection().findOne(new BasicDBObject("_id", new ObjectId(id)));

        if (qObj == null)
            throw new Exception("Unknown question");

        return new Question(qObj);
    }
    
    public static DBCollection getQuestionCollection() {
    	Question question = new Question();
    	return question.getCollection();
    }
    
    public BasicDBList getAnswerOptions() {
    	return getList("answers");
    }
    
    public void setAnswerOptions(BasicDBList list) {
    	setList("answers", list);
    }
    
    public void setQuestionGroup(String grp) {
    	put("qGroup", grp);
    }
    
    public void setSong(Song song) {
    	put("songId", song.getSongId());
    }
    
}
