/*
 * Serves the playlist endpoints: song search through LastFMAPI, one management call that
 * dispatches on an action parameter, and playlist reads. In playlistMgmt, Create is handled first
 * and needs no existing playlist. Every other action loads the playlist by playlistId and requires
 * the caller to be one of its users. Delete, Update and RemoveSongByIndex need no song. AddSong
 * and RemoveSong first load a Song by songId. Every branch that changes a playlist saves it under
 * the caller's name, except Delete, which calls delete instead.
 */
package com.zennoren.api;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.zennoren.data.Playlist;
import com.zennoren.data.Song;
import com.zennoren.external.LastFMAPI;
import com.untzuntz.ustackserverapi.APIResponse;
import com.untzuntz.ustackserverapi.CallParameters;
import com.untzuntz.ustackserverapi.MethodDefinition;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class PlaylistAPI
{

	public void songSearch(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		String artist = callParams.getParameter("artist");
		String title = callParams.getParameter("title");

		// Either search field may be missing, but not both; both are passed on with the title
		// first.
		if (artist == null && title == null)
		{
			APIResponse.httpError(channel, APIResponse.error("Invalid search request - must provide 'artist' and/or 'title'"));
			return;
		}

		List<DBObject> list = LastFMAPI.searchSongs(title, artist);
		BasicDBList fullList = new BasicDBList();
		for (DBObject g : list)
			fullList.add(g);

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("results", fullList)));
	}

	public void playlistMgmt(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		String action = callParams.getParameter("action");
		// Create needs only a name; the caller becomes the creator, and the new id is returned.
		if ("Create".equalsIgnoreCase(action))
		{
			if (callParams.getParameter("name") == null)
			{
				APIResponse.httpError(channel, APIResponse.error("Invalid playlist create - no name provided"));
				return;
			}

			Playlist newList = Playlist.createPlaylist(callParams.getParameter("name"), callParams.getUserName());
			newList.save(callParams.getUserName());
			APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("playlistId", newList.getPlaylistId())));
			return;
		}

		Playlist playlist = Playlist.getPlaylistById(callParams.getParameter("playlistId"));
		// Every action after Create requires the caller to be on the playlist.
		if (!playlist.hasUser(callParams.getUserName()))
		{
			APIResponse.httpError(channel, APIResponse.error("Invalid Playlist Request"));
			return;
		}

		if ("Delete".equalsIgnoreCase(action))
		{
			playlist.delete();
			APIResponse.httpOk(channel, APIResponse.success());
			return;
		}
		else if ("Update".equalsIgnoreCase(action))
		{
			// Update only changes the name when one is supplied; otherwise the playlist is saved
			// unchanged.
			if (callParams.getParameter("name") != null)
				playlist.setName(callParams.getParameter("name"));

			playlist.save(callParams.getUserName());
			APIResponse.httpOk(channel, APIResponse.success());
			return;
		}
		else if ("RemoveSongByIndex".equalsIgnoreCase(action))
		{
			// The index is parsed with Integer.valueOf, so a non-numeric value throws.
			int idx = Integer.valueOf(callParams.getParameter("index"));
			playlist.removeSong(idx);
			playlist.save(callParams.getUserName());
			APIResponse.httpOk(channel, APIResponse.success());
			return;
		}

		// The song is loaded before the action is checked, so an unknown action still looks up
		// songId before answering with an error.
		Song song = Song.getSongById(callParams.getParameter("songId"));

		if ("AddSong".equalsIgnoreCase(action))
		{
			playlist.addSong(callParams.getUserName(), song);
		}
		else if ("RemoveSong".equalsIgnoreCase(action))
		{
			// This removes by song, unlike RemoveSongByIndex, which removes by position.
			playlist.removeSong(song);
		}
		else
		{
			APIResponse.httpError(channel, APIResponse.error("Unknown request action"));
			return;
		}

		playlist.save(callParams.getUserName());
		APIResponse.httpOk(channel, APIResponse.success());
	}

	public void playlist(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception
	{
		String playlistId = callParams.getParameter("playlistId");

		// A non-empty playlistId returns that one playlist, but only to one of its users.
		// Otherwise all of the caller's playlists are returned.
		if (playlistId != null && playlistId.length() != 0)
		{
			Playlist pl = Playlist.getPlaylistById(playlistId);
			if (!pl.hasUser(callParams.getUserName()))
			{
				APIResponse.httpError(channel, APIResponse.error("Invalid Playlist Request"));
				return;
			}

			APIResponse.httpOk(channel, APIResponse.success(pl));
			return;
		}

		List<Playlist> list = Playlist.getPlaylists(callParams.getUserName());
		BasicDBList fullList = new BasicDBList();
		for (Playlist g : list)
			fullList.add(g);

		APIResponse.httpOk(channel, APIResponse.success(new BasicDBObject("playlists", fullList)));
	}

}
