/*
 * Maps playlist documents that pair a name and creator with a list of song entries and a list of
 * member users. Each song entry copies the song's id, artist and title, plus who added it and
 * when. Members are matched by user name, ignoring case. Nothing in this class calls save, so
 * callers must persist their changes.
 */
package com.zennoren.data;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.untzuntz.ustack.data.UntzDBObject;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Song playlists shared among users
 */
public class Playlist extends UntzDBObject {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(Playlist.class);
	
	public String getCollectionName() { return "playlists"; }

	public Playlist() {
		
	}

	public Playlist(DBObject obj) {
		putAll(obj);
	}

	public String getPlaylistId() {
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
    
    public BasicDBList getSongList() {
    	return getList("songList");
    }
    
    public void setSongList(BasicDBList list) {
    	setList("songList", list);
    }
    
    public void addSong(String actor, Song song) {
    
    	if (song == null)
    		return;
    	
    	String songId = song.getSongId();
    	
    	// Artist and title are copied into the entry when it is added, so later edits to the song
    	// do not show up here.
    	BasicDBList songs = getSongList();
    	
    	// the same song may be added multiple times
    	songs.add(new BasicDBObject("songId", songId)
    		.append("artist", song.getString("artist"))
    		.append("title", song.getString("title"))
    		.append("actor", actor)
    		.append("addedDate", new Date()));
    	
    	setSongList(songs);
    }
    
    public void removeSong(int idx) {

    	BasicDBList songs = getSongList();
    	
    	// An index at or past the end is ignored, and the list is stored back unchanged.
    	if (idx < songs.size())
    		songs.remove(idx);
    	
    	setSongList(songs);
    }
    
    public void removeSong(Song song) {
    	
    	if (song == null)
    		return;
    	
    	String songId = song.getSongId();
    	
    	BasicDBList songs = getSongList();
    	
    	for (int i = 0; i < songs.size(); i++) {
    		DBObject songEntry = (DBObject) songs.get(i);
    		// Every entry with a matching id is removed, ignoring case.
    		if (songId.equalsIgnoreCase((String) songEntry.get("songId"))) {
    			songs.remove(i);
    			// Stepping back keeps the element that slid into slot i from being skipped:
    			// removing A from [A, A, B] leaves [B], not [A, B].
    			i--;
    		}
    	}

    	setSongList(songs);
    }
    
    public BasicDBList getUserList() {
    	return getList("userList");
    }
    
    public void setUserList(BasicDBList list) {
    	setList("userList", list);
    }
    
    public void addUser(String userName) {

    	// Membership is unique by user name, ignoring case, so adding an existing member again
    	// does nothing.
    	if (hasUser(userName))
    		return;
    	
    	BasicDBList users = getUserList();
    	
    	users.add(new BasicDBObject("userName", userName)
    		.append("addedDate", new Date()));
    	
    	setUserList(users);
    }
    
    public boolean hasUser(String userName) {
    	
    	BasicDBList users = getUserList();
    	
    	for (int i = 0; i < users.size(); i++) {
    		DBObject userEntry = (DBObject) users.get(i);
    		if (userName.equalsIgnoreCase((String) userEntry.get("userName")))
    			return true;
    	}
    	
    	return false;
    }
    
    public static Playlist createPlaylist(String name, String createdBy) {
    	Playlist ret = new Playlist();
    	
    	ret.put("name", name);
    	ret.put("createdBy", createdBy);
    	ret.put("createdDate", new Date());
    	// The creator becomes the first member, which lets getPlaylists find the playlist for them
    	// once it is saved.
    	ret.addUser(createdBy);
    	
    	return ret;
	}

	public static Playlist getPlaylistById(String id) throws Exception {

        // A string that is not a valid ObjectId makes the ObjectId constructor throw. A valid id
        // with no matching document throws "Unknown playlist".
        DBObject plObj = getPlaylistCollection().findOne(new BasicDBObject("_id", new ObjectId(id)));

        if (plObj == null)
            throw new Exception("Unknown playlist");

        return new Playlist(plObj);
    }

    public static List<Playlist> getPlaylists(String userName) {

        List<Playlist> ret = new Vector<>();
        
        BasicDBObject playlistQuery = new BasicDBObject();
        // Dot notation matches any userList entry with this exact, case-sensitive name. Results
        // come newest first by createdDate.
        playlistQuery.put("userList.userName", userName);

        DBCursor cur = getPlaylistCollection().find(playlistQuery).sort(new BasicDBObject("createdDate", -1));
        
        while (cur.hasNext()) {
            Playlist pl = new Playlist(cur.next());
            ret.add(pl);
        }

        return ret;
    }

	public static DBCollection getPlaylistCollection() {
        Playlist playlist = new Playlist();
        return playlist.getCollection();
    }
    
}
