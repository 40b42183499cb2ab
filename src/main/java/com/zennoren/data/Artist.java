/*
 * Maps artist documents in the artists collection and looks artists up by name and genre, by
 * EchoNest id, or at random within a genre. New artists are made either from a name and genre or
 * from an EchoNest id, in which case EchoNestAPI fills in the details before the save.
 * addRelatedArtists fetches similar artists and passes each through createByEchoNestId. Newly
 * created artists carry an in-memory "new" = "t" marker that tells them apart from existing ones.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.zennoren.external.EchoNestAPI;
import com.untzuntz.ustack.data.UntzDBObject;

import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Artist extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(Artist.class);
	
    @Override
	public String getCollectionName() { return "artists"; }

    public Artist() { }
    
    public Artist(DBObject obj) {
        putAll(obj);
    }

    public static List<String> buildGenreList() {
    
    	// Groups every artist by genre with a reduce function that adds one per document, giving
    	// one result entry for each distinct genre value.
    	BasicDBList grp = (BasicDBList) getArtistCollection().group(new BasicDBObject("genre", 1), new BasicDBObject(), BasicDBObjectBuilder.start().add("count", 0).get(), "function(doc, out) { " 
				+ "\t\tout.count += 1; }");
		
    	List<String> ret = new Vector<String>();
		
    	for (int i = 0; i < grp.size(); i++) {
    		DBObject obj = (DBObject) grp.get(i);
    		// The counter comes back from the JavaScript reduce as a Double and is only logged.
    		// The returned list holds the genre names alone, in the order the group command
    		// returns them.
    		double count = (Double) obj.get("count");
    		String genre = (String) obj.get("genre");
    		logger.info(genre + " => " + count);
    		ret.add(genre);
    	}
		
    	return ret;
    }
    
    public String getArtistId() {
        // Concatenating with an empty string turns the id into text, which gives "null" when no
        // _id is set yet.
        return get("_id") + "";
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String n) {
        // Names are stored in lower case, which is why getArtistByName lower-cases its argument
        // before it queries.
        put("name", n.toLowerCase());
    }

    public void setEchoNestId(String id) {
    	put("echoNestId", id);
    }
    
    public String getEchoNestId() {
        return getString("echoNestId");
    }
    
    public void setGenre(String g) {
        put("genre", g);
    }

    public String getGenre() {
        return getString("genre");
    }

    /**
     * Get the total count of artists in the collection
     */
    public static long count() {
        return getArtistCollection().count();
    }
    
    public static Artist getArtistByName(String name, String genre) {
        
    	// Both fields must match, and genre is compared exactly, so the same name under another
    	// genre is not found.
    	DBObject artistObj = getArtistCollection().findOne(new BasicDBObject("name", name.toLowerCase()).append("genre", genre));

        if (artistObj == null)
            return null;

        return new Artist(artistObj);
    }
    
    public static Artist getArtistByEchoNestId(String id) {
        
    	DBObject artistObj = getArtistCollection().findOne(new BasicDBObject("echoNestId", id) );

        if (artistObj == null)
            return null;

        return new Artist(artistObj);
    }
    
    public static Artist getRandomArtistFromGenre(String genre, Random rand) {

    	DBObject genreSearch = new BasicDBObject("genre", genre);
    	
    	long cnt = getArtistCollection().count(genreSearch);

    	if (cnt == 0) {
    		logger.info("No artist under genre: " + genre);
    		return null;
    	}
    	
    	double randoNumber = rand.nextDouble();
    	logger.debug("Count: " + cnt + " // rando: " + randoNumber + " // skip: " + (int) (randoNumber * cnt) + " // genre: " + genre);

    	// Skips a random number of matching documents: with cnt 50 and a draw of 0.37 the skip is
    	// 18. limit(-1) asks the server for a single document in one batch.
    	DBObject artistObj = getArtistCollection().find(genreSearch).limit(-1).skip((int) (randoNumber * cnt)).next();
    	
    	if (artistObj == null)
    		return null;
    	
        return new Artist(artistObj);
    }

    public static int addRelatedArtists(String echoNestId, int count, String actor) throws Exception {

        EchoNestAPI api = new EchoNestAPI();
        
        logger.info("Getting playlist for " + echoNestId);
        BasicDBList artistList = api.loadSimilarArtistsById(echoNestId, count);

        int added = 0;
        for (int i = 0; i < artistList.size(); i++) {

            DBObject artist = (DBObject) artistList.get(i);

            logger.info("\t [" + i + "/" + artistList.size() + "] => Checking on [" + artist.get("echoNestId") + "]");
            Artist related = createByEchoNestId((String) artist.get("echoNestId"), actor);

            // Only artists that createByEchoNestId had to create carry the "new" flag, so existing
            // matches are not counted.
            if ("t".equalsIgnoreCase((String) related.get("new"))) {
                added ++;
            }
        }

        logger.info("Added " + added + " artists to the database");

        return added;

    }
    
    public static Artist createByName(String name, String genre, String actor) throws Exception {
    
    	Artist artist = new Artist();
    	
    	artist.setName(name);
    	artist.put("genre", genre);

    	artist.save(actor);
    	
    	// The marker is put after the save, so it stays on the returned object and is not written
    	// by this save.
    	artist.put("new", "t");
    	
    	return artist;
    }
    
    public static Artist createByEchoNestId(String echoNestId, String actor) throws Exception {

        Artist artist = getArtistByEchoNestId(echoNestId);

        if (artist != null) {
        	logger.info("Existing artist [EchoNestID: " + echoNestId);
            return artist;
        }

        artist = new Artist();

        EchoNestAPI api = new EchoNestAPI();
        api.loadArtistById(echoNestId, artist);

        artist.save(actor);
        artist.put("new", "t");

        return artist;

    }
    
    /**
     * A throwaway instance supplies the collection, because getCollection is an instance method.
     */
    public static DBCollection getArtistCollection() {
        Artist artist = new Artist();
        return artist.getCollection();
    }

    public static void ensureIndex() {

        DBCollection col = getArtistCollection();

        // The indexes on name and genre back the name-and-genre lookup and the genre count and
        // search in getRandomArtistFromGenre.
        col.ensureIndex(new BasicDBObject("name", true));
        col.ensureIndex(new BasicDBObject("genre", true));
    }

}
