/*
 * Implements the HTTP handlers for a multiplayer music game's accounts and games. Each public
 * method reads a parsed request (CallParameters), loads UserAccount, Game or UniqueReference
 * records, changes and saves them, and writes one JSON or redirect response to the Netty channel.
 * Invites to people with no account go through UniqueReference records: inviteParticipant creates
 * one and a placeholder Participant whose refId holds its uid, and handleInviteUid, called from
 * authentication and signup, marks it used and puts the real user name on that participant.
 * updateUserGames moves a user name to another account across that user's games when a Facebook
 * account is created or linked. iOS push subscriptions are kept per user, event and device by
 * addIOSPushNotification and removeIOSPushNotification.
 */
package com.zennoren.api;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.zennoren.data.Game;
import com.zennoren.data.Participant;
import com.zennoren.data.Song;
import com.zennoren.external.LastFMAPI;
import com.untzuntz.ustack.aaa.Authentication;
import com.untzuntz.ustack.aaa.ResourceDefinition;
import com.untzuntz.ustack.aaa.ResourceLink;
import com.untzuntz.ustack.aaa.RoleDefinition;
import com.untzuntz.ustack.api.BasicAPI;
import com.untzuntz.ustack.api.FacebookAPI;
import com.untzuntz.ustack.data.APIMapping;
import com.untzuntz.ustack.data.NotificationInst;
import com.untzuntz.ustack.data.NotificationTemplate;
import com.untzuntz.ustack.data.UniqueReference;
import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.exceptions.AuthExceptionUserPasswordMismatch;
import com.untzuntz.ustack.exceptions.AuthenticationException;
import com.untzuntz.ustack.main.UForgotPasswordSvc;
import com.untzuntz.ustack.main.UNotificationSvc;
import com.untzuntz.ustack.main.UOpts;
import com.untzuntz.ustack.uisupport.UEntryError;
import com.untzuntz.ustack.uisupport.UEntryValidation;
import com.untzuntz.ustack.util.HashSignature;
import com.untzuntz.ustackserverapi.APIResponse;
import com.untzuntz.ustackserverapi.CallParameters;
import com.untzuntz.ustackserverapi.MethodDefinition;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Has no instance fields, only the shared static logger, so handler calls share no state through
 * this object.
 */
public class GameUserAPI {

	static Logger logger = Logger.getLogger( GameUserAPI.class );

	/**
	 * Checks the user name and accesscode, then builds a response that may hold an emailConfirmed
	 * flag, the role name and that role's code. When s2 is "true", the accesscode is
	 * Base64-decoded and checked by authenticateUserHash. This matches the accesscodeH2 value that
	 * faceBookAuthentication hands out, which is the Base64 of the stored password field.
	 * Registers iOS push subscriptions on first login from a device.
	 */
	public void authentication(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		try {

			// If this is a secondary client - use the Hashed Auth Method
			if ("true".equalsIgnoreCase( callParams.getParameter("s2") ) )
				Authentication.authenticateUserHash( callParams.getUserName() , new String( Base64.decodeBase64( callParams.getParameter("accesscode").getBytes()) ) );
			else
				Authentication.authenticateUser( callParams.getUserName() , callParams.getParameter("accesscode") );
			
		} catch (AuthenticationException ae) {
			// Only AuthenticationException becomes a 401 response. Any other exception from the
			// auth calls propagates out of the method.
			APIResponse.httpResponse( channel , APIResponse.error("Invalid Username/Password") , HttpResponseStatus.UNAUTHORIZED ); 
			return;
		}
		
		// The pending invite is claimed only after authentication succeeds, so the invited game
		// slot is bound to this verified account.
		if (callParams.getParameter("inviteUid") != null)
			handleInviteUid( callParams.getUserName() , callParams.getParameter("inviteUid") );
		
		DBObject resp = new BasicDBObject();
		UserAccount user = UserAccount.getUser( callParams.getUserName() );
		// Reports "false" only for unconfirmed accounts created more than seven days ago. Newer
		// unconfirmed accounts get no flag at all. Example: for an account created 10 days ago,
		// old is now minus 7 days, created is before old, and the flag is set.
		if (!"true".equalsIgnoreCase( user.getString("emailConfirmed") )) {
			
			Calendar old = Calendar.getInstance();
			old.add( Calendar.DATE , -7 );
			if (user.getCreated().before( old.getTime() ) )
				resp.put("emailConfirmed", "false");
			
		}

		// The role defaults to Production and becomes Beta when the user holds the Beta role on
		// the resource. The role's twfCode variable is returned as code, or an empty string when
		// unset. If the resource definition is missing, neither role nor code appears in the
		// response.
		ResourceDefinition rd = ResourceDefinition.getByName("Tunes With Friends");
		if (rd != null) {
			String roleName = "Production";
			if (user.hasRole("Tunes With Friends", "Beta"))
				roleName = "Beta";
			
			resp.put("role", roleName);
			RoleDefinition role = rd.getRoleByName( roleName );
			if (role != null) {
				DBObject code = role.getVariableValue("twfCode" );
				if (code != null)
					resp.put("code", code);
				else
					resp.put("code", "");
			}
		}

		// Only the first registered ios device is used. Subscriptions are added only when the user
		// has no music.game.finished notification at all, so repeated logins don't add them again.
		List<DBObject> devs = user.getDevices("ios");
		if (devs.size() > 0) {
			String deviceId = (String) devs.get(0).get("deviceId");
			
			List<NotificationInst> no = NotificationInst.getNotifications("music.game.finished", callParams.getUserName());
			if (no.size() == 0) {
				addIOSPushNotification("music.game.finished", deviceId, user.getUserName());
				addIOSPushNotification("music.game.nextround", deviceId, user.getUserName());
				addIOSPushNotification("music.game.invite.existinguser", deviceId, user.getUserName());
			}
		}
		
		APIResponse.httpOk( channel , APIResponse.success(resp) );
	}
	
	/**
	 * Validates the Facebook user id and token. On first login it creates an account named "fb"
	 * plus the Facebook id. It returns the user name and accesscodeH2, the Base64 of the stored
	 * password field, for later hashed logins through authentication with s2=true.
	 */
	public void faceBookAuthentication(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {
		
		String fbUserId = callParams.getParameter("userId");
		String fbAccessToken = callParams.getParameter("accessToken");
		
		// The account lookup runs before token validation. If validation throws, the catch below
		// answers with the same error whether or not an account exists.
		UserAccount twfAcct = UserAccount.getByField("facebookId", fbUserId);
		try {
			DBObject fbUser = FacebookAPI.validateUserAccessToken(fbUserId, fbAccessToken);
			
			// Automatically create the account
			if (twfAcct == null) {
				String newUserName = "fb" + fbUserId;
				logger.info("Creating a new user account for our new facebook user! => Username: " + newUserName );
				
				String actor = "FacebookUserId:" + callParams.getParameter("userId");
				// The password is a fixed prefix plus a random UUID. Nobody knows it in plain
				// text, so clients log in with the returned hash.
				twfAcct = UserAccount.createUser( actor, newUserName, "*F*@!hdasjHHFBAUTH:" + UUID.randomUUID());
				twfAcct.put("facebookId", fbUserId);
				
				String name = (String)fbUser.get("name");
				String first_name = (String)fbUser.get("first_name");
				String last_name = (String)fbUser.get("last_name");

				// Empty or absent profile names are skipped, so the account keeps its defaults for
				// them.
				if (name != null && name.length() > 0)
					twfAcct.put("prettyName", name);

				if (last_name != null && last_name.length() > 0)
					twfAcct.setLastName( last_name );

				if (first_name != null && first_name.length() > 0)
					twfAcct.setFirstName( first_name );
				
				twfAcct.save( actor );
				
				// Participants invited by Facebook id are stored under that bare id (see
				// inviteParticipant). Their games are moved to the new "fb"-prefixed account name
				// here.
				updateUserGames( fbUserId , twfAcct );
			}

			String newPass = new String( Base64.encodeBase64( twfAcct.getString("password").getBytes() ) );
			
			APIResponse.httpOk( channel , APIResponse.success( new BasicDBObject("username",twfAcct.getUserName()).append("accesscodeH2", newPass)  ) );
			
		} catch (Exception er) {
			logger.warn("Facebook authentication failed for user id : " + fbUserId, er);
			APIResponse.httpError( channel , APIResponse.error("Invalid Facebook Username/Access Token") );
			return;
		}
		
	}

	/**
	 * Replaces currentUserName, compared case-insensitively, with the new account's name in each
	 * game returned for that user. It changes participant entries (and copies prettyName into them
	 * as inviteePrettyName), the a field of history entries, and gameWinner. Every game is saved
	 * under the new user, even if nothing in it matched.
	 */
	private void updateUserGames( String currentUserName , UserAccount newAccount ) throws Exception {
		
		List<Game> gameList = Game.getGames(null, null, currentUserName);
		logger.info("Converting " + gameList.size() + " games from user [" + currentUserName + "] to [" + newAccount.getUserName() + "]...");
		
		// check game participants
		for (Game game : gameList) {
			
			BasicDBList list = game.getParticipantList();
			for (int i = 0; i < list.size(); i++) {
				DBObject obj = (DBObject) list.get(i);
				// The stored name may differ in case from currentUserName, so the comparison
				// ignores case. Entries without a userName compare as unequal and are left alone.
				if (currentUserName.equalsIgnoreCase( (String) obj.get("userName") )) {
					
					logger.info("Found user on game id : " + game.getGameId());
					obj.put("userName", newAccount.getUserName() );
					if (newAccount.get("prettyName") != null)
						obj.put("inviteePrettyName", newAccount.getString("prettyName") );
				}
			}
			game.setParticipantList(list);
			
			list = game.getHistoryList();
			for (int i = 0; i < list.size(); i++) {
				DBObject obj = (DBObject) list.get(i);
				if (currentUserName.equalsIgnoreCase( (String) obj.get("a") ))
					obj.put("a", newAccount.getUserName() );
			}
			game.setHistoryList(list);

			// equalsIgnoreCase returns false for a null argument, so games without a winner keep
			// that field unset.
			if (currentUserName.equalsIgnoreCase( game.getString("gameWinner")))
				game.put("gameWinner", newAccount.getUserName() );
			
			game.save( newAccount.getUserName() );
		}
		
	}
	
	/**
	 * Claims an invite. It marks the UniqueReference used and fills a missing facebookId or
	 * primary email and the pretty name on the account. It then finds each game participant whose
	 * refId equals the reference uid, marks it joined at the game's current round and renames it
	 * to userName. An unknown uid changes nothing.
	 */
	private void handleInviteUid( String userName , String inviteUid ) throws Exception  {
		
		if (inviteUid != null) {
			logger.info("Attempting to load via inviteUid : " + inviteUid);
			UniqueReference ref = UniqueReference.getByUID(inviteUid);
			if (ref != null) {
				logger.info("Loaded unique reference from invite uid : " + inviteUid);
				// The reference is marked used and saved first, so it stays spent even if a later
				// step throws.
				ref.put("used", "true");
				UniqueReference.save(ref, userName);

				String type = (String) ref.get("type");
				if (type != null) {
					
					UserAccount user = UserAccount.getUser( userName );
					// An existing facebookId or email is never overwritten; the invitee value only
					// fills a blank field. Emails are lower-cased, like the lowercase lookup in
					// inviteParticipant.
					if ("facebook".equalsIgnoreCase(type) && user.get("facebookId") == null)
						user.put("facebookId", ref.get("invitee") );
					else if ("email".equalsIgnoreCase(type) && user.getPrimaryEmail() == null)
						user.setPrimaryEmail( ((String) ref.get("invitee")).toLowerCase() );

					if (ref.get("inviteePrettyName") != null)
						user.put("prettyName", ref.get("inviteePrettyName") );
					
					user.save(userName);
				}
				
				// Participants are matched by refId, not by name, because the placeholder was
				// created under the raw invitee value. Each match is saved right away.
				Game game = Game.getGameById( ref.getString("gameId"));

				BasicDBList list = game.getParticipantList();
				for (int i = 0; i < list.size(); i++) {
					DBObject partTmp = (DBObject) list.get(i);
					if (ref.getUid().equalsIgnoreCase((String) partTmp.get("refId"))) {
						 Participant part = game.getParticipantByIdx(i);
						 
						 if (part != null) {
							 part.markJoined();
							 // Records on the participant the round the game is in when they join.
							 part.put("round", game.getRound());
							 if (ref.get("inviteePrettyName") != null)
								 part.put("inviteePrettyName", ref.get("inviteePrettyName") );
							 game.setParticipant(part);
							 game.updateParticipantUserName(part, userName);
							 game.updateLastGameAction( userName , "Joined Game");
							 game.save( userName );
						 }
					}
				}
			}
		}
	}
	
	/**
	 * Marks the caller's participant entry joined, records the action and saves. It then notifies
	 * the game creator through the music.game.userjoined event, with the game and participant as
	 * template data. A caller who is not in the game gets an error and nothing changes.
	 */
	public void joinGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game game = Game.getGameById( callParams.getParameter("gameId") );
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}

		Participant part = game.getParticipant( callParams.getUserName() );
		part.markJoined();
		game.setParticipant( part );
		game.updateLastGameAction( callParams.getUserName() , "Joined Game");
		game.save( callParams.getUserName() );

		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("game", game);
		svc.setData("part", part);
		svc.notify("music.game.userjoined", new BasicDBObject("userName", game.getCreatedBy() ));
		
		APIResponse.httpOk( channel , APIResponse.success() );
	}
	/**
	 * Answers with a 307 redirect to a purchase link for the song. The fallback page stays the
	 * target when the link lookup throws. A failed song lookup is ignored, and getBuyLink is then
	 * called with a null song.
	 */
	public void buyLink(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String songId = callParams.getParameter("songId");

		Song song = null;
		try {
			song = Song.getSongById( songId );
		} catch (Exception e) { }
		
		String buyLinkUrl = "http://api.music-service.example/nolinkavailable.html";
		String platform = callParams.getParameter("platform");
		try {
			buyLinkUrl = LastFMAPI.getBuyLink( song , platform );
		} catch (Exception e) {
			logger.warn("Could not find buy link [" + songId + "] => Song obj: " + song, e);
		}
		
		HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.TEMPORARY_REDIRECT);
		res.headers().set("Location", buyLinkUrl );
		// The content length is set from the empty body. The listener closes the connection once
		// the write completes, so this endpoint never keeps the connection alive.
		HttpHeaders.setContentLength(res, res.getContent().readableBytes());

		// Write the response.
		channel.write(res).addListener(ChannelFutureListener.CLOSE);
	}

	/**
	 * Adds an invitee to a game the caller belongs to. type chooses how invitee is resolved:
	 * facebook by facebookId, twf by user name, email by lower-cased primary email. A known
	 * account is added directly as a participant. An unknown one gets a twf-invite UniqueReference
	 * and a placeholder participant linked to it by refId, and the reference uid is returned as
	 * inviteUid for handleInviteUid to claim.
	 */
	public void inviteParticipant(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String invitee = callParams.getParameter("invitee");
		String type = callParams.getParameter("type");
		Game game = Game.getGameById( callParams.getParameter("gameId") );
		
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}

		String openIdToken = callParams.getParameter("openIdToken");
		UserAccount inviteeAccount = null;
		if ("facebook".equalsIgnoreCase(type)) {
			inviteeAccount = UserAccount.getByField("facebookId", invitee);
			// For Facebook invites, a supplied openIdToken is stored on the inviter's account as a
			// facebook API mapping, with "na" as the secret.
			if (openIdToken != null) {
				APIMapping map = APIMapping.createMapping("facebook");
				map.setAccessInfo(openIdToken, "na");
				
				UserAccount user = UserAccount.getUser( callParams.getUserName() );
				user.addAPIMapping( map );
				user.save( callParams.getUserName() );
			}
		} else if ("twf".equalsIgnoreCase(type))
			inviteeAccount = UserAccount.getUser( invitee );
		else if ("email".equalsIgnoreCase(type))
			inviteeAccount = UserAccount.getByField("primaryEmailAddress", invitee.toLowerCase());
		
		if (inviteeAccount == null) {

			// A repeated invite to someone without an account is detected by the raw invitee
			// value, because that is the name the placeholder participant carries.
			if (game.hasParticipant( invitee )) {
				APIResponse.httpOk( channel , APIResponse.success("User is already part of the requested game : " + invitee) );
				return;
			}
			
			UniqueReference ref = UniqueReference.createUniqRef( "twf-invite" );
			if (ref == null) {
				APIResponse.httpError( channel , APIResponse.error("Invites not supported at this time - please contact system admin") );
				return;
			}

			ref.put("invitee", invitee);
			if (callParams.getParameter("inviteePrettyName") != null)
				ref.put("inviteePrettyName", callParams.getParameter("inviteePrettyName") );
			ref.put("type", type);
			ref.put("gameId", game.getGameId());
			ref.put("invitedBy", callParams.getUserName());
			
			// Only facebook and email invites can be created for people without an account. twf
			// with an unknown name, or any other type, ends here with an error; the reference was
			// created but is not saved.
			if ("facebook".equalsIgnoreCase(type)) {
				ref.put("facebookId", invitee);
				ref.save( callParams.getUserName() );
			} else if ("email".equalsIgnoreCase(type)) {
				ref.put("emailAddress", invitee);
				ref.save( callParams.getUserName() );
			} else {
				APIResponse.httpError( channel, APIResponse.error("Unknown invite type : " + type));
				return;
			}

			logger.info("Invited [" + invitee + "] via " + type + " => Uniq Ref: " + ref.getUid() );
			
			// The placeholder participant is named by the invitee value itself, a Facebook id or
			// an email address. handleInviteUid or updateUserGames later replaces it with the real
			// account name.
			Participant part = new Participant( invitee );
			part.put("refId", ref.getUid() );
			if (callParams.getParameter("inviteePrettyName") != null)
				part.put("inviteePrettyName", callParams.getParameter("inviteePrettyName") );
			if ("facebook".equalsIgnoreCase(type))
				part.put("facebookId", invitee );
			part.setInvitedBy( callParams.getUserName() );
			game.addParticipant( part );
			game.updateLastGameAction( callParams.getUserName() , "Invited " + invitee);
			game.save( callParams.getUserName() );
			
			APIResponse.httpOk( channel , APIResponse.success( new BasicDBObject("inviteUid", ref.getUid()) ));
			return;
		}
		
		// For registered invitees, the duplicate check uses the account's user name rather than
		// the value the client sent.
		if (game.hasParticipant( inviteeAccount.getUserName() )) {
			APIResponse.httpOk( channel , APIResponse.success("User is already part of the requested game : " + inviteeAccount.getUserName() ));
			return;
		}

		Participant part = new Participant( inviteeAccount.getUserName() );
		if (inviteeAccount.get("prettyName") != null)
			part.put("inviteePrettyName", inviteeAccount.get("prettyName") );
		if (inviteeAccount.get("facebookId") != null)
			part.put("facebookId", inviteeAccount.getString("facebookId") );

		part.setInvitedBy( callParams.getUserName() );
		game.addParticipant( part );
		game.updateLastGameAction( callParams.getUserName() , "Invited " + inviteeAccount.getUserName() );
		game.save( callParams.getUserName() );

		APIResponse.httpOk( channel , APIResponse.success() );
	}

	/**
	 * Fires whatever event name the client gives at the caller, with the caller's account as
	 * template data.
	 */
	public void testNotification(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("user", UserAccount.getUser(callParams.getUserName()));
		svc.notify( callParams.getParameter("eventName") , new BasicDBObject("userName", callParams.getUserName()) );
		
		APIResponse.httpOk( channel , APIResponse.success("Notification Sent") );
	}
	/**
	 * Attaches an OpenID mapping to the caller and stores the external id in the field
	 * "<openIdSource>Id". For Facebook, if a different account already holds that facebookId, the
	 * token is validated, the games of the auto-created "fb" plus id user are moved to the caller,
	 * and the other account is deleted. Failures there are logged, and linking still goes ahead.
	 */
	public void linkOpenId(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String userName = callParams.getUserName();
		UserAccount user = UserAccount.getUser( userName );

		// check that the user isn't already registered from us
		if ("facebook".equalsIgnoreCase( callParams.getParameter("openIdSource") ) && callParams.getParameter("openIdUserName") != null) {
			
			UserAccount twfAcct = UserAccount.getByField("facebookId", callParams.getParameter("openIdUserName"));
			if ( twfAcct != null && !twfAcct.getUserId().equalsIgnoreCase( user.getUserId() ) ) {
				logger.info("Merging existing facebook account w/ linked account : " + twfAcct.getUserId() + " => " + user.getUserId() );
				
				try {
					FacebookAPI.validateUserAccessToken( callParams.getParameter("openIdUserName") , callParams.getParameter("openIdToken"));

					// go and update our games
					final String localId = "fb" + callParams.getParameter("openIdUserName");
					// This is the same name that faceBookAuthentication gives auto-created
					// accounts, so their games are found under it.
					updateUserGames( localId , user );

					// now delete the old account
					twfAcct.delete();
					
				} catch (AuthExceptionUserPasswordMismatch bs) {
					logger.warn("Invalid Facebook auth: " + userName);
				} catch (Exception e) {
					logger.error("Failed to convert user account", e);
				}
				
			}
			
		}
		
		APIMapping map = APIMapping.createMapping( callParams.getParameter("openIdSource") );
		map.setAccessInfo(callParams.getParameter("openIdToken"), callParams.getParameter("openIdSecret"));
		
		if (callParams.getParameter("openIdExpirationDate") != null)
			map.put("tokenExpiration", callParams.getParameter("openIdExpirationDate"));

		user.addAPIMapping(map);
		
		if (callParams.getParameter("openIdUserName") != null) {
			// Example: openIdSource "facebook" writes facebookId, the field that
			// faceBookAuthentication and inviteParticipant search.
			String userIdStore = callParams.getParameter("openIdSource") + "Id";
			user.put( userIdStore , callParams.getParameter("openIdUserName") );
		}
		
		UserAccount.save(user, userName);
		
		APIResponse.httpOk( channel , APIResponse.success("User OpenID Linked") );

	}
	/**
	 * Removes the caller's API mapping for openIdSource and saves the account.
	 */
	public void unlinkOpenId(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String userName = callParams.getUserName();
		UserAccount user = UserAccount.getUser( userName );

		user.removeAPIMapping( callParams.getParameter("openIdSource") );
		user.save( userName );
		
		APIResponse.httpOk( channel , APIResponse.success("User OpenID Unlinked") );

	}
	/**
	 * Creates an account, or completes one, after checking a fixed invite code and the email
	 * format when an email is given. An existing user name is accepted only if the supplied
	 * password authenticates; that account is then updated instead of created. The account is
	 * linked to the Production role of the resource, then gets its pretty name, email and a
	 * verification email. Finally it is saved and any inviteUid is claimed.
	 */
	public void signup(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		if (!"2meters".equalsIgnoreCase( callParams.getParameter("inviteCode") )) {
			logger.info("Invalid code provided by client [" + callParams.getParameter("inviteCode") + "]");
			APIResponse.httpError( channel , APIResponse.error("Invalid invitation code") );
			return;
		}
		
		// Validation runs only when an email is supplied, so signups without an email skip this
		// check.
		List<UEntryError> errorList = UEntryError.getEmptyList();
		if (callParams.getParameter("emailAddress") != null )
			errorList.addAll( UEntryValidation.validateEmailAddress("", callParams.getParameter("emailAddress")) );

		if (errorList.size() > 0) {
			logger.info("Email Address Valid? [" + callParams.getParameter("emailAddress") + "]");
			APIResponse.httpError( channel , APIResponse.error("Invalid data values [Email]") );
			return;
		}

		String userName = callParams.getUserName();
		UserAccount user = UserAccount.getUser( userName );
		if (user != null) {
			try {
				Authentication.authenticateUser( callParams.getUserName() , callParams.getParameter("password") );
			} catch (Exception e) {
				APIResponse.httpError( channel , APIResponse.error("Username exists") );
				return;
			}
		}

		boolean addResourceLink = false;
		// OpenID signups need source, token and secret. A new account's password is built from the
		// token plus the current time in milliseconds.
		if ("openid".equalsIgnoreCase( callParams.getParameter("signupType") ) ) {

			if (callParams.getParameter("openIdSource") == null || callParams.getParameter("openIdToken") == null || callParams.getParameter("openIdSecret") == null) {
				APIResponse.httpError( channel , APIResponse.error("Illegal request - some required parameters needed") );
				return;
			}
			
			addResourceLink = true;
			
			if (user == null)
				user = UserAccount.createUser("OpenID", userName, callParams.getParameter("openIdToken") + System.currentTimeMillis());
			
			APIMapping map = APIMapping.createMapping( callParams.getParameter("openIdSource") );
			map.setAccessInfo(callParams.getParameter("openIdToken"), callParams.getParameter("openIdSecret"));
			user.addAPIMapping(map);
			
			if (callParams.getParameter("openIdUserName") != null) {
				String userIdStore = callParams.getParameter("openIdSource") + "Id";
				user.put( userIdStore , callParams.getParameter("openIdUserName") );
			}
			
		} else {
			
			addResourceLink = true;
			
			if (user == null)
				user = UserAccount.createUser(userName, userName,callParams.getParameter("password"));
			
		}
		
		// Both branches set the flag, so the Production link is added whenever the resource
		// definition exists.
		if (addResourceLink) {
			ResourceDefinition rdef = ResourceDefinition.getByName("Tunes With Friends");
			if (rdef != null) {
				ResourceLink link = new ResourceLink( rdef , "Production" );
				user.addResourceLink(link);
			}
		}
		
		if (callParams.getParameter("prettyName") != null)
			user.put("prettyName", callParams.getParameter("prettyName") );
		
		if (callParams.getParameter("emailAddress") != null) {
			user.setPrimaryEmail( callParams.getParameter("emailAddress").toLowerCase() );
			
			// The verification reference stores the success page URL and the user name; the email
			// template gets the user and the reference as data. If the reference can't be created,
			// the email address is still stored but no message is sent.
			UniqueReference ref = UniqueReference.createUniqRef( "twf-emailverifier" );
			if (ref != null) {
				ref.put("successUrl", UOpts.getString("BaseURL") + "/emailconfirmed.html");
				ref.put("userName", user.getUserName());
				ref.save(userName);

				UNotificationSvc svc = new UNotificationSvc();
				svc.setData("user", user);
				svc.setData("invite", ref);
				
				NotificationTemplate template = NotificationTemplate.getNotificationTemplate("music.emailverification");
				svc.sendEmail(null, template, new BasicDBObject("destination",user.getPrimaryEmail()));
			}
		}
		
		// handleInviteUid reloads the account by name and saves its own changes, so it runs after
		// this save.
		user.save(userName);
		handleInviteUid( userName , callParams.getParameter("inviteUid") );
		
		APIResponse.httpOk( channel , APIResponse.success("User Created") );
	}

	/**
	 * Adds or removes a device on the caller's account, together with that device's three iOS push
	 * subscriptions. Any other action value just saves the account unchanged. The push
	 * subscriptions always use the ios-push type, whatever deviceType is sent.
	 */
	public void manageDeviceId(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String userName = callParams.getUserName();
		UserAccount user = UserAccount.getUser( userName );

		String deviceType = callParams.getParameter("deviceType"); 
		String deviceId = callParams.getParameter("deviceId"); 
		
		if ( "add".equalsIgnoreCase( callParams.getParameter("action") ) ) {
			user.addDeviceID( deviceType , deviceId );
			addIOSPushNotification("music.game.finished", deviceId , user.getUserName());
			addIOSPushNotification("music.game.nextround", deviceId , user.getUserName());
			addIOSPushNotification("music.game.invite.existinguser", deviceId , user.getUserName());
		} else if ( "remove".equalsIgnoreCase( callParams.getParameter("action") ) ) {
			user.removeDeviceId( deviceType , deviceId );
			removeIOSPushNotification("music.game.finished", deviceId , user.getUserName());
			removeIOSPushNotification("music.game.nextround", deviceId , user.getUserName());
			removeIOSPushNotification("music.game.invite.existinguser", deviceId , user.getUserName());
		}

		user.save(userName);
		APIResponse.httpOk( channel , APIResponse.success("Devices Updated") );

	}

	/**
	 * Sets a new password and a lower-cased email when those parameters are given. Absent
	 * parameters leave the fields as they were.
	 */
	public void updateUser(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		String userName = callParams.getUserName();
		UserAccount user = UserAccount.getUser( userName );

		if (callParams.getParameter("newPassword") != null)
			user.setPassword(userName, callParams.getParameter("newPassword") );
		
		if (callParams.getParameter("emailAddress") != null) {
			user.setPrimaryEmail( callParams.getParameter("emailAddress").toLowerCase() );
		}

		user.save(callParams.getUserName());
		APIResponse.httpOk( channel , APIResponse.success("User Updated") );

	}

	/**
	 * Deletes every ios-push subscription this user has for the event on this device. Nothing
	 * happens if there are none.
	 */
	private void removeIOSPushNotification(String eventName, String deviceId , String userName) {

		List<NotificationInst> notis = NotificationInst.getNotification(userName , eventName, "ios-push", deviceId);
		for (NotificationInst inst : notis)
			inst.delete();

	}
	
	/**
	 * Subscribes at most once per user, event and device: if a matching ios-push subscription
	 * exists, nothing is added. A missing template is logged and skipped, so the caller still
	 * succeeds.
	 */
	private void addIOSPushNotification(String eventName, String deviceId , String userName) {

		NotificationTemplate notifTempl = NotificationTemplate.getNotificationTemplate( eventName );
		if (notifTempl != null) {
			List<NotificationInst> notis = NotificationInst.getNotification(userName , eventName, "ios-push", deviceId);
			if (notis.size() == 0) {
				
				NotificationInst inst = NotificationInst.subscribe(notifTempl, notifTempl.getEventName() , userName);
				inst.addType("ios-push", deviceId);
				inst.save( userName );
				
			}
		} else {
			logger.warn("Cannot find the notification template: " + eventName);
		}
		
	}

	/**
	 * Only a participant who is the current player may skip. The action is recorded before
	 * nextPlayer advances the turn, and then the game is saved.
	 */
	public void skipTurn(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game game = Game.getGameById( callParams.getParameter("gameId") );
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}
		
		if (!game.isCurrentPlayer( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not the current player, cannot skip turn : " + callParams.getUserName()) );
			return;
		}
		
		game.updateLastGameAction( callParams.getUserName() , "Skipped turn");
		game.nextPlayer( callParams.getUserName() );
		game.save( callParams.getUserName() );
		
		APIResponse.httpOk( channel , APIResponse.success("Turn Skipped") );

	}

	/**
	 * Lets the game's creator, who must also be a participant, mark the player named by
	 * playerUserName as resigned. The action is recorded under that player's name, but the game is
	 * saved as the creator.
	 */
	public void resignPlayer(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game game = Game.getGameById( callParams.getParameter("gameId") );
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}
		
		if (!game.getCreatedBy().equalsIgnoreCase( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not creator of the requested game : " + callParams.getUserName()) );
			return;
		}
		
		String playerUserName = callParams.getParameter("playerUserName");

		game.updateLastGameAction( playerUserName , "Resigned from the game");
		Participant part = game.getParticipant( playerUserName );
		part.setStatus( Participant.ParticipantStatus.Resigned );
		game.setParticipant( part );
		game.save( callParams.getUserName() );
		
		APIResponse.httpOk( channel , APIResponse.success("Resigned") );

	}
	
	/**
	 * Marks the caller's own participant entry resigned after checking that the caller is in the
	 * game.
	 */
	public void resignGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game game = Game.getGameById( callParams.getParameter("gameId") );
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}
		
		game.updateLastGameAction( callParams.getUserName() , "Resigned from the game");
		Participant part = game.getParticipant( callParams.getUserName() );
		part.setStatus( Participant.ParticipantStatus.Resigned );
		game.setParticipant( part );
		game.save( callParams.getUserName() );
		
		APIResponse.httpOk( channel , APIResponse.success("Resigned") );

	}
	
	/**
	 * Returns the caller's InProgress, then Complete, then Pending games in one list, in that
	 * order. historyList is removed from each game object before it is added.
	 */
	public void gamesInProgress(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		List<Game> gameList = Game.getGames( Game.GameStatus.InProgress , null, callParams.getUserName());

		BasicDBList ret = new BasicDBList();
		for (Game game : gameList) {
			game.removeField("historyList");
			ret.add( game );
		}

		gameList = Game.getGames( Game.GameStatus.Complete , null, callParams.getUserName());
		for (Game game : gameList) {
			game.removeField("historyList");
			ret.add( game );
		}
		
		gameList = Game.getGames( Game.GameStatus.Pending , null, callParams.getUserName());
		for (Game game : gameList) {
			game.removeField("historyList");
			ret.add( game );
		}

		APIResponse.httpOk( channel , APIResponse.success( new BasicDBObject("games", ret)) );
		
	}
	
	/**
	 * Returns the caller's Archived games, passing a date 30 days back to getGames. Unlike
	 * gamesInProgress, these games keep their history.
	 */
	public void historicGames(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Calendar cal = Calendar.getInstance();
		cal.add( Calendar.DATE, -30 );
		
		List<Game> gameList = Game.getGames( Game.GameStatus.Archived , cal.getTime() , callParams.getUserName());

		BasicDBList ret = new BasicDBList();
		for (Game game : gameList) {
			ret.add( game );
		}

		APIResponse.httpOk( channel , APIResponse.success( new BasicDBObject("games", ret)) );
		
	}
	
	/**
	 * Creates a game owned by the caller, applies any optional settings through handleGameUpdate,
	 * saves it and returns the new game id. A bad type or number makes handleGameUpdate throw
	 * before the save, so nothing is stored.
	 */
	public void newGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game newGame = Game.createGame( callParams.getUserName() );
		handleGameUpdate( newGame, callParams );
		
		newGame.save( callParams.getUserName() );
		APIResponse.httpOk( channel , APIResponse.success( newGame.getGameId() ) );
		
	}

	/**
	 * Applies the same optional settings to an existing game, but only when the caller is one of
	 * its participants.
	 */
	public void updateGame(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		Game game = Game.getGameById( callParams.getParameter("gameId") );
		if (!game.hasParticipant( callParams.getUserName() )) {
			APIResponse.httpError( channel , APIResponse.error("User not part of the requested game : " + callParams.getUserName()) );
			return;
		}

		handleGameUpdate( game, callParams );
		
		game.save( callParams.getUserName() );
		
		APIResponse.httpOk( channel , APIResponse.success( game.getGameId() ) );
		
	}
	
	/**
	 * Applies only the parameters that are present. type must match a GameType constant name
	 * exactly, because valueOf is case-sensitive; otherwise it throws "Unknown Game Type".
	 * pointsToWin and maxRounds go through Integer.valueOf, so "10" sets 10 and "ten" throws
	 * NumberFormatException.
	 */
	private void handleGameUpdate(Game game, CallParameters callParams) throws Exception {
		
		if (callParams.getParameter("type") != null) {

			Game.GameType gt = null;
			try {
				gt = Game.GameType.valueOf(callParams.getParameter("type") );
			} catch (Exception er) {
				throw new Exception("Unknown Game Type");
			}
			
			game.setType( gt );
		}
		if (callParams.getParameter("name") != null)
			game.setName( callParams.getParameter("name") );
		if (callParams.getParameter("songGenre") != null)
			game.setGenre( callParams.getParameter("songGenre") );
		if (callParams.getParameter("pointsToWin") != null)
			game.setPointsToWin( Integer.valueOf( callParams.getParameter("pointsToWin") ));
		if (callParams.getParameter("maxRounds") != null)
			game.setMaxRounds( Integer.valueOf( callParams.getParameter("maxRounds") ));

	}
	
	/**
	 * Generates a random password, stores it on an enabled account and sends it through the
	 * forgot-password service, using the method definition's template and the client IP. The
	 * stored value is the SHA-256 digest of the password cut to its first 32 characters, while the
	 * email gets the plain password.
	 */
	public void resetPassword(MethodDefinition def, Channel channel, HttpRequest req, CallParameters callParams) throws Exception {

		UserAccount usrAcct = UserAccount.getUser( callParams.getParameter("userName") );
		if (usrAcct != null && !usrAcct.isDisabled()) {

			try {
			    String password = Authentication.generatePassword();

				String hashedPassword = HashSignature.sha256Digest(password);
				hashedPassword = hashedPassword.substring(0,32);
				usrAcct.setPassword(callParams.getParameter("userName") , hashedPassword);
				usrAcct.save(callParams.getParameter("userName"));

				UForgotPasswordSvc.sendResetPassword(usrAcct.getUserName(), BasicAPI.getClientIPObject(channel, req), usrAcct.getUserName(), 
						usrAcct.getPrimaryEmail() , usrAcct.getFullName(), (String) def.getData("template"), password);

			} catch (Exception e) {
				logger.warn("User [" + usrAcct.getUserName() + "] hit an exception during forgot password" , e );
				APIResponse.httpError( channel , new BasicDBObject("errorText", "Error during forgot password request") );
				return;
			}

			APIResponse.httpOk( channel , new BasicDBObject("status", "SUCCESS") );
		} else {
			
			// Unknown and disabled accounts get the same error text as a failed reset.
			APIResponse.httpError( channel , new BasicDBObject("errorText", "Error during forgot password request") );
			return;
		}
	}
	
	
}
