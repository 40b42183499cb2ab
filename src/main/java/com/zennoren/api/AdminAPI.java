/*
 * Registers an artist under an existing genre and seeds its songs from the top tracks that
 * LastFMAPI returns. The caller's permission is checked first. Then the genre is resolved, and the
 * artist is fetched or created under that genre's stored name. Each returned track becomes a Song
 * that is saved with the artist's id. If fetching or saving tracks throws, the artist is marked
 * with a lookup error and the client receives an error instead of the artist.
 */
package com.zennoren.api;

import com.mongodb.DBObject;
import com.zennoren.data.Artist;
import com.zennoren.data.Genre;
import com.zennoren.data.Song;
import com.zennoren.external.LastFMAPI;
import com.untzuntz.ustack.aaa.Authorization;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustackserverapi.APIResponse;
import com.untzuntz.ustackserverapi.CallParameters;
import com.untzuntz.ustackserverapi.MethodDefinition;

import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class AdminAPI
{

	/** Logging **/
	static Logger logger = Logger.getLogger(AdminAPI.class);

	public void addArtist(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		// The permission check runs before any read or write.
		Authorization.authorizeUser(new UserAccount(callParams.getUser()), "Tunes With Friends", null, TWFPermissions.ArtistManagement);

		Genre genre = Genre.getGenreByName(callParams.getParameter("genre"));
		if (genre == null)
		{
			APIResponse.httpError(channel, APIResponse.error("Unknown Genre : " + callParams.getParameter("genre")));
			return;
		}

		// Artists are looked up by name plus the genre's stored name, so the same name under
		// another genre is a separate record. A repeat call reuses the existing artist instead of
		// creating a second one.
		Artist artist = Artist.getArtistByName(callParams.getParameter("artistName"), genre.getName());
		if (artist == null)
			artist = Artist.createByName(callParams.getParameter("artistName"), genre.getName(), callParams.getUserName());

		try
		{

			// Tracks are fetched by the raw artistName parameter, not by the stored artist's name.
			List<DBObject> topTracks = LastFMAPI.getTopTracks(callParams.getParameter("artistName"));

			for (DBObject obj : topTracks)
			{
				Song song = Song.createLoadSong((String) obj.get("title"), (String) obj.get("artist"), callParams.getParameter("genre"));
				// playcount and listeners arrive as strings. A non-numeric value throws and lands
				// in the catch below, but songs saved on earlier iterations stay saved.
				song.put("playcount", Integer.valueOf((String) obj.get("playcount")));
				song.put("listeners", Integer.valueOf((String) obj.get("listeners")));
				song.put("artistId", artist.getArtistId());
				song.save(callParams.getUserName());
			}

			logger.info(topTracks.size() + " tracks added for : " + artist.getName());
			APIResponse.httpOk(channel, APIResponse.success(artist));
		}
		catch (Exception er)
		{
			logger.error("Failed to load top tracks for artist [" + artist.get("name"), er);
			// The artist record is kept, but it is tagged with the source that failed and saved
			// again.
			artist.put("lookupError", "last.fm");
			artist.save(callParams.getUserName());

			APIResponse.httpError(channel, APIResponse.error("Invalid response from last.fm"));
			return;
		}

	}

}
