/*
 * Checks the music endpoints end to end. Each test seeds songs, genres or users, sends requests
 * through the ServerTestBase helpers, and checks the JSON answers, the statuses and the stored
 * documents. The static helper song saves a Song and returns its id. The helper field pulls one
 * key out of each element of a list, so results can be compared as plain lists. Tests share one
 * database, so most of them create their data under names passed through unique(...) or in a genre
 * of their own.
 */
package com.zennoren.api;

import static org.junit.Assert.*;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.zennoren.ServerTestBase;
import com.zennoren.data.Artist;
import com.zennoren.data.Genre;
import com.zennoren.data.Song;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MusicTest extends ServerTestBase {

	/**
	 * Saves a song with only a title, artist and genre and returns its id, so a test can pass it
	 * as songId.
	 */
	static String song(String title, String artist, String genre) {
		Song s = new Song();
		s.put("title", title);
		s.put("artist", artist);
		s.put("genre", genre);
		s.save("test");
		return s.getSongId();
	}

	/**
	 * Casts the value to Iterable and each element to DBObject, so anything but a list of objects
	 * throws ClassCastException. Order and duplicates are kept, and a missing key adds null; for
	 * example, [{title:a},{title:b}] with "title" gives [a, b].
	 */
	static List<Object> field(Object list, String name) {
		List<Object> ret = new ArrayList<Object>();
		for (Object o : (Iterable<?>) list)
			ret.add(((DBObject) o).get(name));
		return ret;
	}

	@Test
	public void sampleRound() throws Exception {
		stockGenre("AM Pop");
		DBObject r = call("GET", "music/SampleRound", "genre", "AM Pop").json();
		BasicDBList qs = (BasicDBList) r.get("questions");
		// A sample round must hold five questions, and each question must hold five answers.
		assertEquals(5, qs.size());
		for (Object o : qs) {
			DBObject q = (DBObject) o;
			BasicDBList as = (BasicDBList) q.get("answers");
			assertEquals(5, as.size());
			// The set of artists has five members only if no two of the five answers share an
			// artist.
			assertEquals(5, new HashSet<Object>(field(as, "artist")).size());
			for (Object a : as)
				assertTrue(((DBObject) a).get("buyLink").toString().endsWith("/api/music/Buy?songId=" + ((DBObject) a).get("songId")));
			// answerIdx picks the correct answer in the list. Its amazonId must match the stored
			// song, and its itunesId must be present.
			DBObject right = (DBObject) as.get((Integer) q.get("answerIdx"));
			assertEquals(Song.getSongById((String) right.get("songId")).getAmazonId(), right.get("amazonId"));
			assertNotNull(right.get("itunesId"));
		}
		// The server must reject an unknown genre with status 400 and this errorText.
		Answer a = call("GET", "music/SampleRound", "genre", unique("NoGenre"));
		assertEquals(400, a.status);
		assertEquals("Unknown Genre", a.json().get("errorText"));
	}

	@Test
	public void songCounts() throws Exception {
		String g = unique("Counts");
		for (int i = 0; i < 5; i++) {
			// Five songs go into a new genre: the fourth (i == 3) is marked for lookup and the
			// fifth (i == 4) carries lookupError. An expected count of 3 therefore means only
			// songs with neither mark are counted.
			Song s = new Song(new BasicDBObject("title", "t" + i).append("genre", g));
			if (i == 3)
				s.put("lookup", true);
			if (i == 4)
				s.put("lookupError", "true");
			s.save("test");
		}
		// n stays null when the response has no entry for this genre, so the assertion fails
		// instead of throwing.
		Object n = null;
		for (Object o : (BasicDBList) call("GET", "music/SongCounts").json().get("data"))
			if (g.equals(((DBObject) o).get("genre")))
				n = ((DBObject) o).get("count");
		// The count must arrive as a Double, since comparing with the integer 3 would fail. The
		// 3.0 is the songs i = 0, 1 and 2.
		assertEquals(3.0, n);
	}

	@Test
	public void genreList() throws Exception {
		// A genre with status 1 must be left out of GenreList, while the two named genres appear.
		Genre hidden = Genre.createGenre("test", unique("Hidden"));
		hidden.setStatus(1);
		hidden.save("test");
		BasicDBList list = (BasicDBList) as(signup(unique("gl")), "GET", "music/GenreList").json().get("genreList");
		assertTrue(list.contains("AM Pop") && list.contains("Standards"));
		assertFalse(list.contains(hidden.getName()));
	}

	@Test
	public void songProtest() throws Exception {
		String user = signup(unique("pr")), id = song(unique("Protested"), "Someone", "Protest");
		// A protest returns 200, marks the song inProtest, and adds the reason and the user as the
		// first protestList entry.
		assertEquals(200, as(user, "POST", "music/SongProtest", "songId", id, "reason", "wrong song").status);
		Song s = Song.getSongById(id);
		assertEquals(true, s.get("inProtest"));
		DBObject p = (DBObject) s.getList("protestList").get(0);
		assertEquals("wrong song", p.get("reason"));
		assertEquals(user, p.get("user"));
		assertNotNull(delivery("deliver email to admin@tuneswithfriends.example [music.songprotest]", id, user));
	}

	@Test
	public void songSearch() throws Exception {
		String user = signup(unique("ss"));
		// The lower-case "harbor" must find titles spelled "Harbor", at the start and in the
		// middle, so title search ignores case and matches anywhere in the title.
		List<Object> titles = field(as(user, "GET", "music/SongSearch", "title", "harbor").json().get("results"), "title");
		assertTrue(titles.contains("Pocketful of Harbor Lights") && titles.contains("Harbor Clock Reverie"));
		DBObject one = as(user, "GET", "music/SongSearch", "title", "harbor", "artist", "Tidelines").json();
		// Adding the artist must narrow the same search to exactly one result, compared in
		// List.toString form.
		assertEquals("[Harbor Clock Reverie]", field(one.get("results"), "title").toString());
		// A search with neither title nor artist is a 400 error.
		Answer a = as(user, "GET", "music/SongSearch");
		assertEquals(400, a.status);
		assertEquals("Invalid search request - must provide 'artist' and/or 'title'", a.json().get("errorText"));
	}

	String songIds(String user, String pid) throws Exception {
		// Returns the playlist's songIds in List.toString form, for example "[id1, id2]", so
		// callers compare against a string built the same way.
		return field(as(user, "POST", "music/Playlist", "playlistId", pid).json().get("songList"), "songId").toString();
	}

	@Test
	public void playlistMgmt() throws Exception {
		String user = signup(unique("pl")), s1 = song("One", "A", "Lists"), s2 = song("Two", "B", "Lists");
		String pid = (String) as(user, "POST", "music/PlaylistMgmt", "action", "Create", "name", "Mine").json().get("playlistId");
		// Trace: the three adds give [s1, s2, s1]. RemoveSong s1 must drop both copies, giving
		// [s2]; adding s1 gives [s2, s1]; removing index 0 leaves [s1]. If RemoveSong dropped only
		// the first copy, the end would be [s1, s1].
		for (String s : new String[] { s1, s2, s1 })
			as(user, "POST", "music/PlaylistMgmt", "action", "AddSong", "playlistId", pid, "songId", s);
		as(user, "POST", "music/PlaylistMgmt", "action", "RemoveSong", "playlistId", pid, "songId", s1);
		as(user, "POST", "music/PlaylistMgmt", "action", "AddSong", "playlistId", pid, "songId", s1);
		as(user, "POST", "music/PlaylistMgmt", "action", "RemoveSongByIndex", "playlistId", pid, "index", "0");
		// Update changes the name without touching the song list checked below.
		as(user, "POST", "music/PlaylistMgmt", "action", "Update", "playlistId", pid, "name", "Renamed");
		assertEquals("[" + s1 + "]", songIds(user, pid));
		assertEquals("Renamed", as(user, "POST", "music/Playlist", "playlistId", pid).json().get("name"));
		// Create without a name gives this errorText.
		assertEquals("Invalid playlist create - no name provided", as(user, "POST", "music/PlaylistMgmt", "action", "Create").json().get("errorText"));
		// Rename is not an action PlaylistMgmt accepts, so the call is a 400.
		Answer a = as(user, "POST", "music/PlaylistMgmt", "action", "Rename", "playlistId", pid, "songId", s1);
		assertEquals(400, a.status);
		assertEquals("Unknown request action", a.json().get("errorText"));
		as(user, "POST", "music/PlaylistMgmt", "action", "Delete", "playlistId", pid);
		// After Delete, the same playlistId is no longer found.
		assertEquals("Unknown playlist", as(user, "POST", "music/Playlist", "playlistId", pid).json().get("errorText"));
	}

	@Test
	public void playlist() throws Exception {
		String owner = signup(unique("po")), other = signup(unique("px"));
		String pid = (String) as(owner, "POST", "music/PlaylistMgmt", "action", "Create", "name", "Shared").json().get("playlistId");
		assertEquals("Shared", as(owner, "POST", "music/Playlist", "playlistId", pid).json().get("name"));
		// A second user can neither read nor delete the owner's playlist; both attempts give
		// Invalid Playlist Request.
		Answer a = as(other, "POST", "music/Playlist", "playlistId", pid);
		assertEquals(400, a.status);
		assertEquals("Invalid Playlist Request", a.json().get("errorText"));
		a = as(other, "POST", "music/PlaylistMgmt", "action", "Delete", "playlistId", pid);
		assertEquals("Invalid Playlist Request", a.json().get("errorText"));
		// Playlist without a playlistId lists the caller's playlists: the owner's list includes
		// pid, and the other user's body never mentions it.
		assertTrue(as(owner, "POST", "music/Playlist").json().get("playlists").toString().contains(pid));
		assertFalse(as(other, "POST", "music/Playlist").body.contains(pid));
	}

	@Test
	public void buy() throws Exception {
		String id = song("Copper Sunday", "Velvet Harbor Club", "Buy");
		Answer a = call("GET", "music/Buy", "songId", id);
		// Buy answers with a 307 redirect whose location is the store page for this song.
		assertEquals(307, a.status);
		assertEquals("http://www.amazon.com/dp/B00H7566VF", a.location);
		// Passing platform ios selects the other store's link for the same song.
		assertEquals("https://itunes.apple.com/us/song/id565950421?uo=4", call("GET", "music/Buy", "songId", id, "platform", "ios").location);
		String none = song("Caramel Afternoon", "Cassidy Moonfield", "Buy");
		// The second song is expected to redirect to the no-link page instead of a store page.
		assertEquals("http://api.music-service.example/nolinkavailable.html", call("GET", "music/Buy", "songId", none).location);
	}

	Answer addArtist(String user, String pass, String artist, String genre) throws Exception {
		// Sends the account's user name and access code as request parameters, along with the
		// artist and genre.
		return call("POST", "music/AddArtist", "artistName", artist, "genre", genre, "username", user, "accesscode", pass);
	}

	@Test
	public void addArtist() throws Exception {
		// Adding the same artist twice returns the lower-cased name both times. The count of 1
		// below shows the second call reuses the stored artist.
		for (int i = 0; i < 2; i++)
			assertEquals("velvet harbor club", addArtist("admin", "admin-secret", "Velvet Harbor Club", "Soul").json().get("name"));
		Artist artist = Artist.getArtistByName("Velvet Harbor Club", "Soul");
		assertEquals(1, Artist.getArtistCollection().count(new BasicDBObject("name", "velvet harbor club").append("genre", "Soul")));
		List<DBObject> songs = Song.getSongCollection().find(new BasicDBObject("artistId", artist.getArtistId())).toArray();
		// The added artist gets eight songs. Each keeps the artist and genre as given and is
		// flagged lookup true.
		assertEquals(8, songs.size());
		for (DBObject s : songs)
			assertEquals("Velvet Harbor Club|Soul|true", s.get("artist") + "|" + s.get("genre") + "|" + s.get("lookup"));
		assertTrue(field(songs, "title").contains("Copper Sunday"));
	}

	@Test
	public void addArtistRefusals() throws Exception {
		String band = unique("Band");
		// An ordinary signed-up user lacks ArtistManagement, so the call is refused with 400 and
		// no artist is stored.
		Answer a = addArtist(signup(unique("aa")), PASSWORD, "Paper Comet Parade", "Funk");
		assertEquals(400, a.status);
		assertTrue(a.json().get("errorText").toString().contains("lacks permission ArtistManagement"));
		assertNull(Artist.getArtistByName("Paper Comet Parade", "Funk"));
		// An unknown genre is named in the errorText.
		assertEquals("Unknown Genre : Nope", addArtist("admin", "admin-secret", "Paper Comet Parade", "Nope").json().get("errorText"));
		// A fresh band name gets an error from the outside lookup, yet the artist is still stored
		// with lookupError "last.fm".
		assertEquals("Invalid response from last.fm", addArtist("admin", "admin-secret", band, "Funk").json().get("errorText"));
		assertEquals("last.fm", Artist.getArtistByName(band, "Funk").get("lookupError"));
	}

}
