/*
 * Maps documents in the genres collection, each holding a name, an id under rovioId, a status and
 * an optional list of genre/source pairs. loadData seeds a fixed set of genres through
 * createGenre, which reuses any genre already stored under the same name. getAll returns every
 * genre sorted by name, and getVisible returns only those with status 0.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Genre extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(Genre.class);
	
	public String getCollectionName() { return "genres"; }

	public Genre() {
		
	}
	
	public Genre(DBObject obj) {
		putAll(obj);
	}

	public String getGenreId() {
        return get("_id") + "";
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String n) {
        put("name", n);
    }

    public void setStatus(int s) {
    	put("status", s);
    }
    
    public int getStatus() {
    	return getInt("status", 0);
    }
    
    public void addGenre(String genre, String source) {
    
    	// Entries have the form {g: genre, s: source}. A missing list starts empty and is stored
    	// back at the end, so the first call creates the field.
    	BasicDBList list = (BasicDBList) get("genreList");
    	
    	if (list == null)
    		list = new BasicDBList();
    	
    	boolean add = true;
    	for (int i = 0; i < list.size(); i++) {
    		DBObject entry = (DBObject) list.get(i);
    		
    		// A pair counts as a duplicate only when both genre and source match, ignoring case,
    		// so adding Rock from two sources keeps two entries.
    		if (genre.equalsIgnoreCase((String) entry.get("g"))
    				&& source.equalsIgnoreCase((String) entry.get("s")))
    			add = false;
    	}
    	
    	if (add) {
    		list.add(new BasicDBObject("g", genre)
    			.append("s", source));
    	}
    	
    	put("genreList", list);
    }
    
    /**
     * Load up the default lists of genres that pair to the actual
     * known lists of "genres"
     */
    public static void loadData() {
    
    	List<Genre> cur = getAll();
    	
    	// Seeding happens only on an empty collection: if even one genre exists, none of the
    	// defaults below are added.
    	if (cur.size() > 0) // already loaded
    		return;

    	createGenre("MA0000012230", "Alternative/Indie Rock");
    	createGenre("MA0000012000", "AM Pop");
    	createGenre("MA0000002461", "Big Band");
    	createGenre("MA0000002467", "Blues");
    	createGenre("MA0000002484", "British Invasion");
    	createGenre("MA0000002767", "Showtunes");
    	createGenre("MA0000002944", "Children's");
    	createGenre("MA0000002521", "Classical");
    	createGenre("MA0000004443", "Contemporary Pop/Rock");
    	createGenre("MA0000002969", "Contemporary R&B");
    	createGenre("MA0000002532", "Country");
    	createGenre("MA0000002552", "Disco");
    	createGenre("MA0000002572", "Electronic");
    	createGenre("MA0000002592", "Folk");
    	createGenre("MA0000002606", "Funk");
    	createGenre("MA0000002674", "Jazz");
    	createGenre("MA0000012254", "Pop");
    	createGenre("MA0000011872", "Punk/New Wave");
    	createGenre("MA0000002816", "Rap");
    	createGenre("MA0000002820", "Reggae");
    	createGenre("MA0000002829", "Rock & Roll");
    	createGenre("MA0000002855", "Singer/Songwriter");
    	createGenre("MA0000011841", "Soft Rock");
    	createGenre("MA0000002865", "Soul");
    	createGenre("MA0000002867", "Soundtracks");
    	createGenre("MA0000011874", "Standards");
    	
    }

    public static List<Genre> getAll() {

    	List<Genre> ret = new ArrayList<Genre>();
    	
    	Genre genre = new Genre();
    	DBCollection collection = genre.getCollection();

    	// Sorted by name in ascending order with no filter, so genres with a nonzero status are
    	// included too.
    	DBCursor cur = collection.find().sort(new BasicDBObject("name", 1));
    	while (cur.hasNext()) {
    		genre = new Genre(cur.next());
    		ret.add(genre);
    	}
    	
    	return ret;
    }
    
    public static List<Genre> getVisible() {

    	List<Genre> ret = new ArrayList<Genre>();
    	
    	Genre genre = new Genre();
    	DBCollection collection = genre.getCollection();

    	// The query matches status 0 exactly, so a document without a status field is not returned
    	// here even though getStatus reads it as 0.
    	DBCursor cur = collection.find(new BasicDBObject("status", 0)).sort(new BasicDBObject("name", 1));
    	while (cur.hasNext()) {
    		genre = new Genre(cur.next());
    		ret.add(genre);
    	}
    	
    	return ret;
    }
    
    public static Genre getGenreByName(String name) {
    	
    	Genre genre = new Genre();
    	DBCollection collection = genre.getCollection();
    	
    	DBObject query = new BasicDBObject("name", name);
    	// Matches the name exactly, with case counted.
    	DBObject ret = collection.findOne(query);
    	
    	if (ret != null) {
    		genre = new Genre(ret);
    		return genre;
    	}
    	
    	return null;
    }
    
    public static Genre createGenre(String rovioId, String name) {
    	
    	// If the name already exists, the stored genre is returned unchanged, even when its
    	// rovioId differs from the one passed in.
    	Genre ret = getGenreByName(name);

    	if (ret == null) {
    		ret = new Genre();
    		ret.put("rovioId", rovioId);
    		ret.setName(name);
    		// Status 0 makes each newly created genre show up in getVisible.
    		ret.setStatus(0);
    		
    		ret.save("Core");
    	}
    	
    	return ret;
    }

}
